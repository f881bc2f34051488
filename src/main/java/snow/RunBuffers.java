/*
 * Holds named int array fields with no methods, so any code in the package can set or read them
 * directly.
 */
package snow;

class RunBuffers
{
int[] white2;
int[] white3;
int[] white4;
int[] white5;
int[] white6;
int[] white7;
int[] white8;
int[] white9;
int[] white11;
int[] white12;
int[] black2;
int[] black3;
int[] black4;
int[] black5;
int[] black6;
int[] black7;
int[] black8;
int[] black9;
int[] black10;
int[] black11;
int[] black12;
int[] black13;
}

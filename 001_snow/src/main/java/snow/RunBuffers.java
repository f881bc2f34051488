package snow;

/**
 * Twenty-two int arrays for run data; none are allocated here, so each starts as null.
 */
class RunBuffers
{
int[] runs01;
int[] runs02;
int[] runs03;
int[] runs04;
int[] runs05;
int[] runs06;
int[] runs07;
int[] runs08;
int[] runs09;
int[] runs10;
int[] runs11;
int[] runs12;
int[] runs13;
int[] runs14;
int[] runs15;
int[] runs16;
int[] runs17;
int[] runs18;
int[] runs19;
int[] runs20;
int[] runs21;
int[] runs22;
}

/*
 * Holds paired prefix and suffix short tables, with no behavior of its own.
 */
package snow;

class CodeTables
{

	CodeTables()
	{
	}

	short[][] prefixTable;

	short[][] suffixTable;
}

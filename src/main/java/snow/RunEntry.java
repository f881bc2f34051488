package snow;

/**
 * Holds one run's start and end with a flag byte, with no methods or checks.
 */
class RunEntry
{
int    start;
int    end;
byte   flag;
}

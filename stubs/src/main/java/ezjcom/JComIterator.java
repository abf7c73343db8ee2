// Stand-in for the ezjcom Windows COM bridge (not served by any registry): a COM enumerator.
package ezjcom;

public class JComIterator
{
}

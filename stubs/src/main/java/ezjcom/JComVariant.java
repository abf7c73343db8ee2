// Stand-in for the ezjcom Windows COM bridge (not served by any registry): a COM VARIANT argument.
package ezjcom;

public class JComVariant
{
}

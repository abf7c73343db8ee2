// Stand-in for the ezjcom Windows COM bridge (not served by any registry): base of COM event sinks.
package ezjcom;

public abstract class JComEventListener
{
}

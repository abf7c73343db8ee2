package com.dormelio.jinx;

import com.dormelio.util.TuningParam;

/**
 * This class defines all of the TuningParam classes that are used to
 * define the startup tuning parameters for the Jinx server.  The
 * names are probably self-explanatory.  Some of them may need a
 * little bit of explanation.
 *
 * BundlingTimeLimit - how long to allow an attached socket being
 * drained before we decide it needs bundling.  The socket must return
 * a non-zero bytes available count from InputStream.available() for
 * at least the limit amount of milliseconds before it gets
 * bundled.  This parameter represents a maximum delay for bundling
 * which will be factored into end-to-end latency of the jinx
 * server.	Setting this parameter to 0 will disable bundling.
 *
 * BundlingSizeFraction - the fraction of the TransceiverStack that
 * input data will be drained to before being bundled.  A value of 10
 * means that when TransceiverStack/10 bytes of data is in the input
 * buffer just bundle the data.
 *
 * AsyncIdleQueueLength - The number of listener queue objects to keep
 * in the idle queue.
 *
 * AsyncIdlePoolSize - the number of listener queues to keep in the pool.
 */
public class JinxTuning
{
	/**
	 * This class only holds static parameters and cannot be instantiated from outside it.
	 */
	private JinxTuning ()
	{
	}

	/**
	 * Whether or not asynchronous IO is used.
	 */
	public static TuningParam UseAsyncIO =
			new TuningParam.BoolTuningParam ("jinx.UseAsyncIO", false);

	/**
	 * Socket stack/queue size for each session's Transceiver
	 */
	public static TuningParam TransceiverStack =
		new TuningParam.IntTuningParam (
			"jinx.TransceiverStack", 128000, 0, 1024 * 1024);

	/**
	 * Socket input data drain threshold for bundling
	 */
	public static TuningParam BundlingSizeFraction =
		new TuningParam.IntTuningParam (
			"jinx.BundlingSizeFraction", 10, 1, 100);

	/**
	 * Minimum amount of time to allow socket input data to wait before bundling
	 */
	public static TuningParam BundlingTimeLimit =
		new TuningParam.IntTuningParam (
			"jinx.BundlingTimeLimit", 250, 0, 60 * 1000);

	/**
	 * The size of the pool of threads used to blocking-read()
	 * from the socket connections
	 */
	public static TuningParam IOSchedulerDispatchPoolSize =
		new TuningParam.IntTuningParam (
			"jinx.IOSchedulerDispatchPoolSize", 32, 2, 1024);

	/**
	 * These two are assigned in the static block below rather than inline because each needs
	 * setDefault calls after it is built.
	 */
	public static TuningParam AsyncIdleQueueLength;
	public static TuningParam AsyncIdlePoolSize;

	static
	{
		AsyncIdleQueueLength =
			new TuningParam.IntTuningParam (
				"jinx.AsyncIdleQueueLength", 256, 64, 1024 * 1024);
		// Each setDefault call must follow the construction above, or the field would still be
		// null.
		AsyncIdleQueueLength.setDefault (1, 64);
		AsyncIdleQueueLength.setDefault (3, 4096);
		AsyncIdlePoolSize =
			new TuningParam.IntTuningParam (
				"jinx.AsyncIdlePoolSize", 16, 1, 1024);
		AsyncIdlePoolSize.setDefault (1, 1);
		AsyncIdlePoolSize.setDefault (3, 64);
	}

	/**
	 * The authentication version to use, valid versions are 1.0 or 2.0.
	 * Default is 2.0.
	 */
	public static TuningParam AuthVersion;
	static
	{
		// The default "2.0" passed below is one of these accepted values.
		String [] versions = new String [] {"1.0", "2.0"};
		AuthVersion =
			new TuningParam.EnumTuningParam (
				"jinx.AuthVersion", "2.0", versions);
	}

	/**
	 * The maximum size allowed for a recording file.
	 */
	public static TuningParam MaxRecordingSize =
		new TuningParam.LongTuningParam (
			"jinx.MaxRecordingSize",
			1073741823L,
			60 * 1000L, Long.MAX_VALUE);

	/** Listen queue backlog */
	public static TuningParam ListenQueueBacklog =
		new TuningParam.IntTuningParam (
			"jinx.ListenQueueBacklog", 50, 25, 2000);
}

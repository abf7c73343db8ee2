package com.dormelio.groupware.video.module;

import com.dormelio.util.Debug;

/**
 * A <code>Runnable</code> used to read video frames for display
 * and transfer.
 */
class VideoBeanReaderTask
    implements Runnable
{
    // ============================================================
    // FIELDS
    // ============================================================

    final VideoBean videoBean;


    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    VideoBeanReaderTask(VideoBean videoBean)
    {
        this.videoBean = videoBean;
    }


    // ============================================================
    // Runnable METHODS
    // ============================================================

    public void run()
    {
        // One fixed-size pixel buffer per run, reused for every frame.
        int[] pixels = new int [25344];

        // allocate a buffer for frame encoding if needed
        if (videoBean.encodingOutBuf == null)
        {
            // The encoding buffer is kept on the bean, so later runs reuse it instead of
            // reallocating.
            videoBean.encodingOutBuf = new byte [videoBean.videoFrame.getMaxEncodingLength ()];
        }

        // read frames until told otherwise
        Thread.currentThread ().setPriority (Thread.NORM_PRIORITY);
        // Checks the bean's reader thread, so this loop stops only if that thread is the one
        // interrupted.
        while (!videoBean.readerThread.isInterrupted ())
        {
            try
            {
                // read an uncompressed frame
                videoBean.videoSupport.read (pixels);
            }
            catch (IllegalStateException x)
            {
                // The camera is treated as already closed, so the close step after the loop is
                // skipped.
                videoBean.cameraIsOpen = false;
                break;
            }
            catch (Throwable t)
            {
                // Any other read failure is reported on the Swing thread; this thread simply
                // leaves the loop.
                Debug.swingInvokeLater (new VideoBeanReadErrorTask (this, t));
                break;
            }

            // transmit a frame
            videoBean.updateState (18, pixels);
            // Nothing is sent when encodingOutLen is zero or less.
            if (videoBean.encodingOutLen > 0)
            {
                if (!videoBean.fireChannelData (videoBean.encodingOutBuf, videoBean.encodingOutLen))
                {
                    // A failed send ends reading as well.
                    break;
                }
            }
        }

        // the read loop has ended; close the camera if it is still open
        if (videoBean.cameraIsOpen)
        {
            try
            {
                // If close throws, the error is only logged and cameraIsOpen stays true.
                videoBean.videoSupport.close ();
                videoBean.cameraIsOpen = false;
            }
            catch (Throwable t)
            {
                Debug.exception (this, "run", t, false);
            }
        }

        // Always reached, whether the loop ended by interrupt, read error or failed send.
        videoBean.updateState (17, null);
    }
}

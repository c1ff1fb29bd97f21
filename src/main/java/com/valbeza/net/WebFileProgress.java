package com.valbeza.net;

import java.net.URL;

/**
 * Told by WebFile how a download goes.
 */
public interface WebFileProgress {

    /** The URL being fetched. */
    void setUrl(URL url);

    /** The bytes received so far. */
    void setBytesReceived(long bytes);

    /** The size the server gave, or -1 when it gave none. */
    void setTotalBytes(long bytes);

    /** Whether the download finished. */
    void setDone(boolean finished);

}

/*
 * Downloads one byte range of a URL into a file with libGDX Net, resuming after whatever the file
 * already holds. download() only builds and sends the request. The response listener then streams
 * the body into the file and updates percent and status: status is 1 while working, 2 when
 * finished and 3 after a failure or cancellation. Callers follow progress by reading these two
 * fields.
 */
package app.data;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadPart {
    public String url;
    public int status;
    public FileHandle outputFile;
    /**
     * Byte offsets of the range; end is sent as the last value of the Range header.
     */
    public long start, end;
    public int percent;
    public boolean resumed = false;

    public DownloadPart(String url, FileHandle outputFile, long start, long end) {
        this.url = url;
        this.outputFile = outputFile;
        this.start = start;
        this.end = end;
    }

    public void download() {
        System.out.println("DownloadPart->download:" + url + ", byte_range=" + start + "-" + this.end);
        status = 1;
        resumed = false;
        try {

            // An existing file counts as bytes already fetched: the request begins past them and the file
            // is appended to, e.g. start 0 with 400 bytes on disk requests from 400.
            long from = start;
            if (outputFile.exists()) {
                System.out.println("DownloadPart file detected: resuming..." + outputFile.length());
                from = start + outputFile.length();
                resumed = true;
                // A file that already covers the range marks the part finished without sending any
                // request.
                if (from >= end) {
                    percent = 100;
                    status = 2;
                    return;
                }
            }

            final long rangeStart = from;
            Net.HttpRequest httpRequest = new Net.HttpRequest("GET");
            httpRequest.setHeader("Range", "Bytes=" + rangeStart + "-" + this.end);
            httpRequest.setUrl(url);

            // The request runs asynchronously: download() returns at once, and status and percent
            // change later in these callbacks.
            Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                @Override
                public void handleHttpResponse(Net.HttpResponse httpResponse) {
                    OutputStream out = null;
                    InputStream input = null;
                    try {
                        int responseCode = httpResponse.getStatus().getStatusCode();
                        // 200 means the whole body came back without a range; it is still written,
                        // replacing any partial file instead of appending.
                        if (responseCode == 200 || responseCode == 206) {
                            long total = end - rangeStart;
                            input = httpResponse.getResultAsStream();
                            // Appends only for a resumed 206 reply; a 200 reply or a fresh
                            // download overwrites the file.
                            out = outputFile.write(resumed && responseCode == 206);

                            byte[] data = new byte[1024];
                            long current = 0;
                            int count;

                            // percent is measured against the bytes requested; for example, a
                            // total of 2048 gives 50 after the first 1024 bytes.
                            while ((count = input.read(data, 0, 1024)) != -1) {
                                out.write(data, 0, count);
                                current += count;
                                percent = (int) ((((double) current) / total) * 100);
                            }
                            input.close();
                            out.close();

                            status = 2;
                        } else {
                            System.out.print("Response Failed exception " + url);
                            status = 3;
                        }
                    } catch (Throwable t) {
                        System.out.print("Response Failed exception " + url);
                        t.printStackTrace();
                        status = 3;
                    } finally {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Any path that did not reach status 2, including an exception thrown
                        // mid-stream, ends as 3.
                        if (status != 2) status = 3;
                    }
                }

                @Override
                public void failed(Throwable t) {
                    System.out.print("Response Failed Failed " + url);
                    t.printStackTrace();
                    status = 3;
                }

                @Override
                public void cancelled() {
                    status = 3;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Splits a file download into at most ten byte ranges, gives each range its own thread writing to
 * a local ".tmp" file, polls their status once a second, then joins the pieces into the target
 * file and deletes them. While it waits, showProgress, or resumeDownload when the app returns to
 * the foreground, opens a Swing progress dialog on desktop or an Android progress view. It then
 * starts a thread that feeds the parts' average percent into that view. The static progressActive
 * flag is shared by every instance, keeps a second view from opening and, once cleared by
 * hideProgress, ends the updater thread. setActive(false) marks every part cancelled so that
 * downloadFile's polling loop returns false.
 */
package app.data;

import app.editor.Logger;
import app.game.GeometryUtils;
import analytics.AnalyticsManager;
import app.platform.ui.widgets.progress.AndroidProgress;
import app.util.ParamMap;
import app.util.Utils2;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class FileDownloader
{
    /**
     * One DownloadPart per byte range, in file order; null until downloadFile runs, and read by
     * the progress threads while the part threads update it.
     */
    public ItemList<DownloadPart> parts;
    // How many parts will the file be divided into
    public int partCount = 1;

    /**
     * Passes the requested count through GeometryUtils.clamp with bounds 1 and 10; downloadFile
     * may lower it further for small files.
     */
    public FileDownloader(int partCount)
    {
        this.partCount = (int) GeometryUtils.clamp(1.0F, 10.0F, partCount);

    }

    /**
     * Shared by all instances: true while a foreground progress view is up, and each updater loop
     * exits once it turns false.
     */
    public static boolean progressActive = false;

    /**
     * false cancels the download: every part is marked 4 (cancelled), so downloadFile stops
     * waiting and returns false.
     */
    public void setActive(boolean active)
    {
        // A null list means no download has started, so there is nothing to cancel.
        if (!active && parts != null)
        {
            for (int i = 0; i < parts.size(); i++)
            {
                parts.get(i).status = 4;
            }
        }
    }

    /**
     * Logs a "downloadShown" analytics event; showProgress sends resume=false and resumeDownload
     * sends resume=true.
     */
    public final void reportDownloadShown(String bundle, boolean showProgress, boolean resume)
    {
        ParamMap map = new ParamMap();
        map.put("isBackground", showProgress);
        map.put("isbackgroundToForeground", resume);
        map.put("bundle", bundle);

        AnalyticsManager.logEvent("downloadShown", map, false);

    }

    // Downloads the file in parallel parts and joins them into out
    public boolean downloadFile(String bundle, String urlString, FileHandle out, long size, boolean background)
    {
        // Any exception during setup, thread start or the final merge is printed and turned into a
        // false result.
        try
        {
            final String url = urlString;

            // Integer division; the bytes left over go to the last part.
            long partSize = size / this.partCount;

            // Keeps parts at 512,000 bytes or more: size 1,200,000 with 10 parts gives 120,000, so
            // partCount becomes 1,200,000 / 512,000 = 2 and partSize 600,000.
            if (partSize < 500 * 1024)
            {
                this.partCount = (int) (size / (500 * 1024));

                // A size under 512,000 bytes, including 0, gives 0 parts, which would divide by
                // zero on the next line, so at least one part is kept.
                if (this.partCount == 0)
                {
                    this.partCount = 1;
                }

                // Fewer parts need to be downloaded
                partSize = size / this.partCount;
            }

            // A new list replaces the previous download's parts, so setActive and resumeDownload
            // only ever see the latest download.
            parts = new ItemList<>();

            for (int i = 0; i < this.partCount; i++)
            {
                long fromPos = i * partSize;
                // The last part ends at size - 1 to absorb the remainder: size 1,100,001 with 2
                // parts gives 0..549,999 and 550,000..1,100,000.
                long toPos = (i == this.partCount - 1) ? size - 1 : fromPos + partSize - 1;
                // Each part writes to the target path plus ".tmp" and its index, so no two parts
                // share a file, and the index gives the merge order.
                final DownloadPart part = new DownloadPart(url, Gdx.files.local(out.path() + ".tmp" + i), fromPos, toPos);
                parts.add(part);
            }

            // Called before the threads start; it returns at once in background mode or while
            // another progress view is up.
            showProgress(bundle, background, parts, size);

            for (int i = 0; i < this.partCount; i++)
            {
                final DownloadPart part = parts.get(i);

                // The threads are never joined; the loop below learns of completion only by
                // polling each part's status.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Runs on this part's own thread, so a slow range does not hold up the
                            // others.
                            part.download();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // Mark the part as failed
                            part.status = 3;
                        }
                    }
                }).start();

            }

            // No timeout: the loop ends only when every part reports 2 or any part reports 3 or 4.
            while (true)
            {
                // finished stays true only if every part is at 2; a failed part ends the scan at
                // once.
                boolean finished = true;
                boolean failed = false;
                for (int i = 0; i < this.partCount; i++)
                {
                    final int status = parts.get(i).status;

                    // A part in state 3 or 4 has failed, state 2 means it is complete
                    if (status == 4 || status == 3)
                    {
                        failed = true;
                        break;
                    }

                    if (status != 2)
                    {
                        finished = false;

                    }
                }

                if (failed)
                {
                    // One failed or cancelled part fails the whole download.
                    hideProgress(background);
                    return false;
                }
                else
                {
                    if (finished)
                    {
                        // When 100% done, write data to out file
                        PlatformService.sleepThread(2000);

                        // Merging in index order puts the byte ranges back in file order.
                        for (int i = 0; i < this.partCount; i++)
                        {
                            final DownloadPart part = parts.get(i);

                            if (i == 0)
                            {
                                // First time, overwrite
                                out.write(part.outputFile.read(), false);
                            }
                            else
                            {
                                // Append
                                out.write(part.outputFile.read(), true);
                            }

                            // Each temp file is deleted right after its bytes are copied into out.
                            part.outputFile.delete();
                        }

                        hideProgress(background);
                        System.out.println("File successfully downloaded: " + url);
                        return true;
                    }
                    else
                    {
                        // Wait
                        PlatformService.sleepThread(1000);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Desktop-only Swing widgets; they are null when no dialog is shown, and hideProgress sets
     * them back to null.
     */
    public JDialog progressDialog;
    public JProgressBar progressBar;

    /**
     * Background downloads never showed a view, so this returns early and leaves progressActive
     * unchanged. Clearing the flag is what makes the updater loops stop on their next pass.
     */
    public void hideProgress(boolean background)
    {
        if (background)
        {
            return;
        }

        progressActive = false;

        if (Gdx.app.getType() == Application.ApplicationType.Desktop)
        {
            if (progressDialog != null)
            {
                progressDialog.setVisible(false);
                progressDialog = null;
                progressBar = null;
            }
        }
        else if (Gdx.app.getType() == Application.ApplicationType.Android)
        {
            System.out.println("Hiding progress bar");

            // The dismiss is posted to the UI thread, and any error it throws is swallowed.
            Utils2.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        AndroidProgress.dismiss();
                    }
                    catch (Throwable e)
                    {
                        // ignored
                    }
                }
            }));

        }
    }

    /**
     * Shows a progress view for the given part list unless the download runs in the background, a
     * view is already up, or the parts already average 99 percent or more.
     */
    public final void showProgress(String bundle, boolean background, final ItemList<DownloadPart> partList, final long size)
    {
        if (background)
        {
            return;
        }

        // Don't show multiple times
        if (progressActive)
        {
            return;
        }

        int total = 0;


        for (int i = 0; i < this.partCount; i++)
        {
            total += partList.get(i).percent / this.partCount;
        }

        // No need to show dialog anymore
        if (total >= 99)
        {
            return;
        }

        // background is always false here because of the early return above, so the event records
        // isBackground false.
        reportDownloadShown(bundle, background, false);

        // Set before the widgets are built, so a second call made meanwhile stops at the check
        // above.
        progressActive = true;

        try
        {
            if (Gdx.app.getType() == Application.ApplicationType.Desktop)
            {
                // Reuses the bar if hideProgress has not yet cleared it.
                if (progressBar == null)
                {

                    progressBar = new JProgressBar(0, 100);
                    progressBar.setPreferredSize(new Dimension(175, 20));
                    progressBar.setString("0 %");
                    progressBar.setStringPainted(true);
                    progressBar.setValue(0);

                    JOptionPane optionPane = new JOptionPane(progressBar,
                            JOptionPane.INFORMATION_MESSAGE);
                    progressDialog = optionPane.createDialog(null, "Downloading...");
                    // Non-modal, so setVisible does not block and downloadFile's caller thread
                    // goes on into its polling loop.
                    progressDialog.setModal(false);
                    progressDialog.setVisible(true);

                }

                // Updater thread: it recomputes the average once a second until it reaches 99 or
                // progressActive is cleared.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            while (true)
                            {
                                int total =  0;
                                for (int i = 0; i < partCount; i++)
                                {
                                    total += partList.get(i).percent;
                                }
                                // The sum is divided by the part count: parts at 40, 60 and 100
                                // give 200 / 3 = 66.
                                total /= partCount;

                                // hideProgress sets the bar to null when the download ends, and
                                // this check skips the update then.
                                if (progressBar != null)
                                {

                                    progressBar.setValue(total);
                                    progressBar.setString(total + " %");
                                }

                                // 99 matches the threshold of the early-return check, so a
                                // finished download stops refreshing.
                                if (total >= 99 || !progressActive)
                                {
                                    break;
                                }

                                PlatformService.sleepThread(1000);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (Gdx.app.getType() == Application.ApplicationType.Android)
            {
                // Android path: shows the shared progress view, then updates it from a polling
                // thread like the desktop one.
                AndroidProgress.show();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (true) {
                                int total =  0;
                                for (int i = 0; i < partCount; i++)
                                {
                                    total += partList.get(i).percent;
                                }
                                total /= partCount;

                                // Copied into a final local so the UI-thread Runnable can capture
                                // this pass's value.
                                final int progress = total;

                                // The progress change is posted to the UI thread rather than made
                                // from this worker thread.
                                Utils2.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AndroidProgress.instance().setProgress(progress);
                                    }
                                });


                                System.out.println("Setting progress of AAndroid progress dialog " + total);

                                if (total >= 99 || !progressActive) {
                                    break;
                                }

                                PlatformService.sleepThread(1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows progress again for a download already running, for example after a return to the
     * foreground. It uses the parts field instead of a passed list and logs the event with
     * resume=true.
     */
    public void resumeDownload(boolean background, String bundle)
    {
        if (background)
        {
            return;
        }

        // download never started
        if (parts == null || parts.size() == 0)
        {
            return;
        }

        // Don't show multiple times
        if (progressActive)
        {
            return;
        }

        // The same average check as in showProgress: a download at 99 percent or more needs no
        // view.
        int total = 0;

        for (int i = 0; i < this.partCount; i++)
        {
            total += parts.get(i).percent / this.partCount;
        }

        // No need to show dialog anymore
        if (total >= 99)
        {
            return;
        }

        // resume=true marks this view as reopened, not first shown.
        reportDownloadShown(bundle, background, true);

        progressActive = true;

        try
        {
            if (Gdx.app.getType() == Application.ApplicationType.Desktop)
            {
                if (progressBar == null)
                {

                    progressBar = new JProgressBar(0, 100);
                    progressBar.setPreferredSize(new Dimension(175, 20));
                    progressBar.setString("0 %");
                    progressBar.setStringPainted(true);
                    progressBar.setValue(0);

                    JOptionPane optionPane = new JOptionPane(progressBar,
                            JOptionPane.INFORMATION_MESSAGE);
                    progressDialog = optionPane.createDialog(null, "Downloading...");
                    progressDialog.setModal(false);
                    progressDialog.setVisible(true);

                }

                // Reads the parts field on every pass, so it follows whatever list downloadFile
                // last stored.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            while (true)
                            {
                                int total =  0;

                                for (int i = 0; i < partCount; i++)
                                {
                                    total += parts.get(i).percent;
                                }
                                total /= partCount;

                                if (progressBar != null)
                                {

                                    progressBar.setValue(total);
                                    progressBar.setString(total + " %");
                                }

                                if (total >= 99 || !progressActive)
                                {
                                    break;
                                }

                                PlatformService.sleepThread(1000);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (Gdx.app.getType() == Application.ApplicationType.Android)
            {
                // Same Android flow as in showProgress, reading the parts field instead of a
                // passed list.
                AndroidProgress.show();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (true) {
                                int total =  0;
                                for (int i = 0; i < partCount; i++)
                                {
                                    total += parts.get(i).percent;
                                }
                                total /= partCount;

                                // A final copy for capture by the UI-thread Runnable below.
                                final int progress = total;

                                Utils2.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AndroidProgress.instance().setProgress(progress);
                                    }
                                });


                                Logger.log("Setting progress of AAndroid progress dialog " + total);

                                if (total >= 99 || !progressActive) {
                                    break;
                                }

                                PlatformService.sleepThread(1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

/*
 * Downloads issue archives through a bounded worker pool, then unzips each finished archive and,
 * for pdf issues, caches rendered pages. The manager's own thread takes tasks from TaskQueue,
 * whose poll waits until fewer than three tasks are downloading, then moves each into the
 * downloading list and runs it on the shared AsyncTask pool. Each task sits in exactly one of
 * three lists (queued, downloading or paused), and those lists change under this manager's
 * monitor. A started download stores its URL through ConfigUtils, and completion or deletion
 * clears it, so checkIncompleteTasks can restore unfinished downloads as paused on the next start.
 * Status reaches the UI as broadcasts to Dependence.INTENT_BROADCAST_RECEIVER, told apart by the
 * "type" extra.
 */
package com.evvirel.archive.download.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evvirel.archive.DownloadButtonFunctions;
import com.evvirel.publishlikeapi.PublicationAPI;
import com.evvirel.utils.ConfigUtils;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.StorageUtils;
import com.evvirel.utils.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The manager is itself the worker thread that drains the queue, and a Java Thread can be started
 * only once.
 */
public class DownloadManager extends Thread {

    /**
     * Checked in TaskQueue.poll against the downloading list, so a fourth queued task waits there
     * until one of the three running tasks is completed, paused or deleted.
     */
    private static final int MAX_DOWNLOAD_THREAD_COUNT = 3;
    /**
     * Applies to queued, downloading and paused tasks together, so with 100 tasks held anywhere,
     * addTask drops new URLs.
     */
    private static final int MAX_TASK_COUNT = 100;

    private Context mContext;
    private TaskQueue mTaskQueue;
    /**
     * Tasks handed to the executor by run and not yet completed, paused or deleted; its size is
     * what the three-slot limit counts.
     */
    private List<DownloadTask> mDownloadingTasks;
    /**
     * Holds fresh, never-executed copies of paused tasks, which continueTask moves back into the
     * queue.
     */
    private List<DownloadTask> mPausingTasks;
    /**
     * Unzip and caching tasks, found by issue hash so pauseLocalTask and the finish callbacks can
     * cancel or drop them.
     */
    private LocalTaskList mLocalTasks;
    private String TAG = "MyLogDownloadManager";

    public DownloadManager(Context context) {
        mContext = context;
        mTaskQueue = new TaskQueue();
        mDownloadingTasks = new ArrayList<>();
        mPausingTasks = new ArrayList<>();
        mLocalTasks = new LocalTaskList();
    }

    /**
     * Set before start() so the loop in run sees true on its first check.
     */
    private Boolean isRunning = false;

    /**
     * Стартуем менеджер задач
     */
    public void startManage() {
        isRunning = true;
        // After start() the thread is alive, so the addTask calls made by checkIncompleteTasks do
        // not call startManage again. The final pauseAllTask parks every restored task, so none
        // downloads until continueTask is called.
        start();
        checkIncompleteTasks();
        pauseAllTask();
    }

    /**
     * Приостанавливаем все задачи менеджера
     */
    public void close() {
        // Running downloads are cancelled and replaced by paused copies, and queued ones move to
        // the paused list unchanged.
        pauseAllTask();
    }

    public boolean isRunning() {
        return isRunning;
    }


    /**
     * Создаем поток для обработки очереди задач
     */
    @Override
    public void run() {
        super.run();
        while (isRunning) {
            // Blocks inside TaskQueue.poll, rechecking once a second, until a slot is free and a
            // task is queued.
            DownloadTask mDownloadTask = mTaskQueue.poll();
            // The task goes into the downloading list before it executes, so the three-slot limit
            // in poll counts it and completeTask finds it. The lists are shared with the main
            // thread, so they change only under this manager's lock.
            synchronized (this) {
                mDownloadingTasks.add(mDownloadTask);
            }
            // The thread pool executor lets the three permitted downloads run side by side instead
            // of one after another on AsyncTask's serial executor.
            mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Добавляем новую задачу, с параметрами
     *
     * @param url адрес загрузки
     */
    public void addTask(String url, String hash, String pub_id, Boolean isMediaDownloading) {

        // When storage is missing, not writable, or 100 tasks are already held, the URL is dropped
        // with no broadcast or log.
        if (StorageUtils.isSDCardPresent() && StorageUtils.isSdCardWrittenable() && getTotalTaskCount() < MAX_TASK_COUNT) {

            try {
                // If building the task throws MalformedURLException, nothing is queued or
                // broadcast, and only the stack trace is printed.
                addTask(newDownloadTask(url, hash, pub_id, isMediaDownloading));
                Log.d("MyLog", "Add new Download Task with " + hash + " hash");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The broadcast goes out before the task is queued, so receivers hear of the URL (type 6, not
     * paused) before the worker thread can start it.
     */
    private synchronized void addTask(DownloadTask task) {

        broadcastAddTask(task.getUrl());

        mTaskQueue.offer(task);
        if (!isAlive()) {
            startManage();
        }
    }

    private void broadcastAddTask(String url) {
        broadcastAddTask(url, false);
    }

    /**
     * Type 6 means "task added". is_paused carries the task's interrupt flag when given, and false
     * otherwise.
     */
    private void broadcastAddTask(String url, boolean isInterrupt) {
        Intent nofityIntent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
        nofityIntent.putExtra("type", 6);
        nofityIntent.putExtra("url", url);
        nofityIntent.putExtra("is_paused", isInterrupt);
        mContext.sendBroadcast(nofityIntent);
    }

    /**
     * Re-announces every held task in the order downloading, queued, paused. Only downloading
     * tasks report their real interrupt state, and queued and paused ones go out with is_paused
     * false.
     */
    public void reBroadcastAddAllTask() {
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask mDownloadTask = mDownloadingTasks.get(i);
            broadcastAddTask(mDownloadTask.getUrl(), mDownloadTask.isInterrupt());
        }
        for (int i = 0; i < mTaskQueue.size(); i++) {
            DownloadTask mDownloadTask = mTaskQueue.get(i);
            broadcastAddTask(mDownloadTask.getUrl());
        }
        for (int i = 0; i < mPausingTasks.size(); i++) {
            DownloadTask mDownloadTask = mPausingTasks.get(i);
            broadcastAddTask(mDownloadTask.getUrl());
        }
    }

    /**
     * Проверяем, загружается ли файл по этому url
     *
     * @param checkUrl адрес загрузки
     * @return есть ли такая загрузка среди активных
     */
    public boolean hasTask(String checkUrl) {
        // Compares by exact URL equality against running downloads only, so a queued or paused URL
        // yields false.
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task.getUrl().equals(checkUrl)) return true;
        }
        for (int i = 0; i < mTaskQueue.size(); i++) {
            mTaskQueue.get(i);
        }
        return false;
    }

    /**
     * Positions count running downloads first, then queued tasks. For example, with two
     * downloading, pos 3 maps to queue index 1, a position past the queue end yields null, and
     * paused tasks cannot be reached.
     */
    public DownloadTask getTask(int pos) {
        if (pos >= mDownloadingTasks.size()) {
            return mTaskQueue.get(pos - mDownloadingTasks.size());
        } else {
            return mDownloadingTasks.get(pos);
        }
    }

    /**
     * Количество ожидающих загрузки задач
     */
    public int getQueueTaskCount() {
        return mTaskQueue.size();
    }

    /**
     * Количество задач в процессе загрузки
     */
    public int getDownloadingTaskCount() {
        return mDownloadingTasks.size();
    }

    /**
     * Количество приостановленных задач
     */
    public int getPausingTaskCount() {
        return mPausingTasks.size();
    }

    /**
     * Общее количество задач в менеджере
     */
    public int getTotalTaskCount() {
        // The sum that addTask compares against MAX_TASK_COUNT.
        return getQueueTaskCount() + getDownloadingTaskCount() + getPausingTaskCount();
    }


    /**
     * Выставляет на паузу все недокаченные задачи при старте менеджера
     */
    public void checkIncompleteTasks() {

        String URLS = "";

        if (URLS.isEmpty()) {
            try {
                // Reads back the URLs that preDownload stored. For each one the media flag comes
                // from the "type=mmzip2" marker, the hash from the URL, and the publication id
                // from the matching issue, or from Dependence.PUB_ID when there is none.
                List<String> storedURLS = ConfigUtils.getURLArray(mContext);
                if(storedURLS.size() >= 0) {
                    for (int i = 0; i < storedURLS.size(); i++) {
                        URLS = storedURLS.get(i);
                        boolean isMediaDown = URLS.contains("type=mmzip2");
                        String hash = TextUtils.extractHashFromUrl(URLS);
                        String pub_id = null;

                        if (PublicationAPI.getInstance().getIssueById(hash) != null) {
                            pub_id = PublicationAPI.getInstance().getIssueById(hash).publication;
                        }
                        if (pub_id == null) {
                            pub_id = Dependence.PUB_ID;
                        }
                        // pauseTask here catches the task only if the worker thread has already
                        // moved it into the downloading list. It also cancels any unzip or caching
                        // task for that hash, and the final pauseAllTask parks whatever is still
                        // queued.
                        addTask(URLS, hash, pub_id, isMediaDown);
                        Log.d(TAG, "added " + URLS);
                        pauseTask(URLS);
                    }
                }
            } catch(Exception e) {
            }
        } else {
            try {
                List<String[]> storedURLS = ConfigUtils.getArrayList(mContext);
                if(storedURLS.size() >= 0) {
                    for (int i = 0; i < storedURLS.size(); i++) {
                        URLS = storedURLS.get(i)[0];
                        boolean isMediaDown = URLS.contains("type=mmzip2");
                        String hash = TextUtils.extractHashFromUrl(URLS);
                        String pub_id = null;

                        if (PublicationAPI.getInstance().getIssueById(hash) != null) {
                            pub_id = PublicationAPI.getInstance().getIssueById(hash).publication;
                        }
                        if(pub_id == null) {
                            pub_id = storedURLS.get(i)[1];
                        }
                        addTask(URLS, hash, pub_id, isMediaDown);
                        Log.d(TAG, "added " + URLS);
                        pauseTask(URLS);
                    }
                }
            } catch(Exception e) {
            }
        }
        pauseAllTask();
    }

    /**
     * Контрол загрузок
     */

    /**
     * - выставляет на паузу переданную по URL загрузку
     *
     * @param url адрес загрузки
     */
    public synchronized void pauseTask(String url) {
        // Each matching running task is cancelled and swapped for a paused copy, and local tasks
        // for the hash in the URL's code parameter are cancelled too.
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task != null && task.getUrl().equals(url)) {
                pauseTask(task);
                Log.d(TAG, "paused task for " + url);
            }
        }
        // хеш выпуска берется из параметра code в адресе
        pauseLocalTask(url.substring(url.indexOf("?code=")+6, url.indexOf("&type=")));
    }

    /**
     * - выставляет на паузу все загрузки
     */
    public synchronized void pauseAllTask() {
        // Drains the queue front to back, so paused tasks keep their queue order.
        while (mTaskQueue.size() > 0) {
            DownloadTask task = mTaskQueue.get(0);
            mTaskQueue.remove(task);
            mPausingTasks.add(task);
        }
        // Iterates over a copy because pauseTask removes each task from mDownloadingTasks, and
        // iterating the live list would throw ConcurrentModificationException.
        for (DownloadTask task : new ArrayList<>(mDownloadingTasks)) {
            if (task != null) {
                pauseTask(task);
            }
        }
    }

    /**
     * - удаляет задачу загрузки по заданному URL
     * @param url адрес загрузки
     */
    public synchronized void deleteTask(String url) {
        // A deleted download is not restored at the next start, whichever list holds it.
        ConfigUtils.clearURL(mContext, url.hashCode());
        // A running match is cancelled and removed before completeTask runs, so completeTask finds
        // it absent and sends no completion broadcast and starts no unzip. The return means queued
        // and paused lists are not searched after a running match.
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task != null && task.getUrl().equals(url)) {
                task.onCancelled();
                mDownloadingTasks.remove(task);
                completeTask(task);
                return;
            }
        }
        for (int i = 0; i < mTaskQueue.size(); i++) {
            DownloadTask task = mTaskQueue.get(i);
            if (task != null && task.getUrl().equals(url)) {
                mTaskQueue.remove(task);
            }
        }
        for (int i = 0; i < mPausingTasks.size(); i++) {
            DownloadTask task = mPausingTasks.get(i);
            if (task != null && task.getUrl().equals(url)) {
                mPausingTasks.remove(task);
            }
        }
    }

    /**
     * - продолжает загрузку по заданному URL
     *
     * @param url адрес загрузки
     */
    public synchronized void continueTask(String url) {
        // Matches by URL because paused entries are copies, not the task objects that were
        // running.
        for (int i = 0; i < mPausingTasks.size(); i++) {
            DownloadTask task = mPausingTasks.get(i);
            if (task != null && task.getUrl().equals(url)) {
                continueTask(task);
            }
        }
    }

    /**
     * Работа с задачами на загрузку
     */

    /**
     * - выставляет на паузу переданную таску загрузки
     *
     * @param pauseTask таск на паузу
     */
    public synchronized void pauseTask(DownloadTask pauseTask) {
        // An executed AsyncTask cannot be executed again, so the paused list gets a new
        // DownloadTask with the same URL, hash, publication id and media flag, built by
        // newDownloadTask with a fresh listener. If that construction throws, the task is removed
        // and nothing is parked.
        if (pauseTask != null) {
            pauseTask.onCancelled();
            String url = pauseTask.getUrl();
            try {
                mDownloadingTasks.remove(pauseTask);
                DownloadTask task = newDownloadTask(url, pauseTask.hash, pauseTask.pub_id, pauseTask.isMediaDownloading);
                mPausingTasks.add(task);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * - возобновляет загрузку на таске
     *
     * @param continueTask таск для возобновления
     */
    public synchronized void continueTask(DownloadTask continueTask) {
        // The task is queued even if it was not in the paused list, and poll starts it once a slot
        // is free.
        if (continueTask != null) {
            mPausingTasks.remove(continueTask);
            mTaskQueue.offer(continueTask);
        }
    }

    /**
     * - загрузка на таске завершена
     *
     * @param task завершенная таска
     */
    public synchronized void completeTask(DownloadTask task) {
        // Only a task still counted as downloading is finished here, so a task already paused or
        // deleted produces no broadcast and no unzip.
        if (mDownloadingTasks.contains(task)) {
            if ("".isEmpty()) {
                // The stored URL is cleared under the slot preDownload stored it in.
                ConfigUtils.clearURL(mContext, task.getUrl().hashCode());
            }else{
                ConfigUtils.clearURLSet(mContext, task.getUrl().hashCode());
            }
            mDownloadingTasks.remove(task);
            // A finished main archive triggers the media archive download for the same hash and a
            // type 1 broadcast. A finished media archive is only logged.
            if (!task.isMediaDownloading) {

                DownloadButtonFunctions.downloadMediaArchive(mContext, task.hash);

                Intent nofityIntent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
                nofityIntent.putExtra("type", 1);
                nofityIntent.putExtra("url", task.getUrl());
                nofityIntent.putExtra("task_hash", task.hash);
                mContext.sendBroadcast(nofityIntent);

            } else {
                File filesDirectory = new File(mContext.getApplicationInfo().dataDir + "/", task.hash);
                filesDirectory.listFiles();
                Log.d("MyLog", "download media for " + task.hash + " complete");
            }
            // Both archive kinds go on to unzipping.
            addNewUnzipTask(task.hash, task.pub_id, task.isMediaDownloading);
        }
    }

    /**
     * Запускает локальный таск разархивации
     *
     * @param hash хеш разархивируемого выпуска
     */
    public void addNewUnzipTask(String hash, String pub_id, boolean isMediaDownloading) {
        // Registered before it runs so pauseLocalTask can cancel it by hash while it is still
        // working.
        LocalAsyncTask newUnzipTask = new UnzipTask(mContext, hash, pub_id, isMediaDownloading);
        mLocalTasks.add(newUnzipTask);
        newUnzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops the first local task whose name contains the given name and whose type matches. For
     * example, type "pdf" then chains a caching task for the same issue, while any other type ends
     * the chain.
     */
    public void finishUnzip(String name, String pub_id, String type) {
        mLocalTasks.remove(name, type);
        if (type.contains("pdf")) {
            addNewCachingTask(name, pub_id);
        }
    }

    /**
     * Removes the first caching entry whose name contains the given name, and returns nothing if
     * none matches.
     */
    public void finishCaching(String name) {
        mLocalTasks.remove(name, "caching");
    }

    /**
     * Cancels every unzip or caching task whose name contains this string, not only exact matches.
     */
    public void pauseLocalTask(String name) {
        mLocalTasks.pauseTask(name);
    }

    public void addNewCachingTask(String name, String pub_id) {
        LocalAsyncTask newCachingTask = new CachingRenderTask(mContext, name, pub_id);
        mLocalTasks.add(newCachingTask);
        newCachingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each task downloads into BASE_DIR + pub_id + "/" + hash + "/". For example, publication "p1"
     * with hash "h9" gives BASE_DIR + "p1/h9/".
     */
    private DownloadTask newDownloadTask(String url, String hash, String pub_id, boolean isMediaDownloading) throws MalformedURLException {
        DownloadTaskListener mDownloadTaskListener = new DownloadTaskListener() {
            @Override
            public void updateProcess(DownloadTask mDownloadTask) {
                // Type 0 is progress: a "speed kbps | downloaded / total" text, the percent as a
                // string, and the URL and hash that identify the task.
                Intent sendIntent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
                sendIntent.putExtra("type", 0);
                sendIntent.putExtra("process_speed", mDownloadTask.getDownloadSpeed() + "kbps | " + mDownloadTask.getDownloadSize() + " / " + mDownloadTask.getTotalSize());
                sendIntent.putExtra("process_progress", Long.toString(mDownloadTask.getDownloadPercent()));
                sendIntent.putExtra("url", mDownloadTask.getUrl());
                sendIntent.putExtra("task_hash", mDownloadTask.hash);
                mContext.sendBroadcast(sendIntent);
            }

            @Override
            public void preDownload(DownloadTask task) {
                if("".isEmpty()) {
                    // The URL is stored under its hash code, a slot that stays its own while other
                    // downloads start and finish.
                    ConfigUtils.storeURL(mContext, task.getUrl().hashCode(), task.getUrl());
                }else{
                    ConfigUtils.storeURL(mContext, task.getUrl().hashCode(), task.getUrl(), task.pub_id);
                }
            }

            @Override
            public void finishDownload(DownloadTask mDownloadTask) {
                // Routes to completeTask, which ignores the task if it was paused or deleted
                // first.
                completeTask(mDownloadTask);
            }

            @Override
            public void errorDownload(DownloadTask mDownloadTask, Throwable error) {
                // A failed transfer gives up its download slot and waits in the paused list, to be
                // continued. A paused or deleted one has left the downloading list already.
                synchronized (DownloadManager.this) {
                    if (mDownloadingTasks.contains(mDownloadTask)) {
                        pauseTask(mDownloadTask);
                    }
                }
                // A toast is shown only for a non-null message that does not start with "Download
                // incomplete". The type 9 broadcast below is sent in every case, with error_info
                // holding the message, or "" when there is no error object.
                if (error != null && error.getMessage() != null && !error.getMessage().startsWith("Download incomplete")) {
                    Toast.makeText(mContext, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d("MyLogError", error.getMessage() != null ? error.getMessage() : "empty message");
                }
                String errorInfo = error != null ? error.getMessage() : "";
                Intent nofityIntent = new Intent(Dependence.INTENT_BROADCAST_RECEIVER);
                nofityIntent.putExtra("type", 9);
                nofityIntent.putExtra("url", mDownloadTask.getUrl());
                nofityIntent.putExtra("task_hash", mDownloadTask.hash);
                nofityIntent.putExtra("error_info", errorInfo);
                mContext.sendBroadcast(nofityIntent);
            }
        };
        // The listener is built per task, so each paused copy made by pauseTask gets its own.
        return new DownloadTask(mContext, url, Dependence.BASE_DIR + pub_id + "/" + hash + "/", mDownloadTaskListener, hash, pub_id, isMediaDownloading);
    }

    /**
     * Очередь задач на загрузку
     */
    private class TaskQueue {
        /**
         * Stored as a LinkedList so get can index into it by position, which the Queue interface
         * does not allow.
         */
        private Queue<DownloadTask> taskQueue;

        public TaskQueue() {
            taskQueue = new LinkedList<>();
        }

        /**
         * Добавляет таск в очередь
         *
         * @param mDownloadTask таск
         */
        public void offer(DownloadTask mDownloadTask) {
            taskQueue.offer(mDownloadTask);
        }

        /**
         * Возвращает первый таск из очереди
         *
         * @return первый таск
         */
        public DownloadTask poll() {
            // The monitor is held only for the check and the take, so other threads can add, pause
            // or delete during the one-second sleep.
            while (true) {
                synchronized (DownloadManager.this) {
                    if (mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
                        // The take happens under the same lock as the slot check, so no other
                        // thread can pause or delete tasks between the two.
                        DownloadTask task = taskQueue.poll();
                        if (task != null) {
                            return task;
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Возвращает таск из очереди
         *
         * @param pos номер таска из очереди
         * @return таск
         */
        public DownloadTask get(int pos) {
            // A position past the end gives null rather than an exception.
            if (pos >= size()) {
                return null;
            }
            return ((LinkedList<DownloadTask>) taskQueue).get(pos);
        }

        /**
         * Размер очереди
         *
         * @return размер очереди
         */
        public int size() {
            return taskQueue.size();
        }

        /**
         * Удаляет таск из очереди
         *
         * @param pos номер таска из очереди
         * @return был ли таск удален
         */
        public boolean remove(int pos) {
            // Looks the task up by position first, so an out-of-range position removes nothing and
            // returns false.
            return taskQueue.remove(get(pos));
        }

        /**
         * Удаляет таск из очереди
         *
         * @param task таск
         * @return был ли таск удален
         */
        public boolean remove(DownloadTask task) {
            return taskQueue.remove(task);
        }
    }

    /**
     * Holds the running unzip and caching tasks, and logs the whole list after each add or object
     * removal.
     */
    private class LocalTaskList {

        private List<LocalAsyncTask> taskList = new LinkedList<>();

        public LocalTaskList() {
            printAll();
        }

        /**
         * Добавляет таск в лист
         *
         * @param task таск
         */
        public void add(LocalAsyncTask task) {

            taskList.add(task);
            printAll();
        }

        /**
         * Удаляет таск из листа
         *
         * @param task таск
         * @return был ли таск удален
         */
        public boolean remove(LocalAsyncTask task) {
            boolean rez = taskList.remove(task);
            printAll();

            return rez;
        }

        /**
         * Удаляет таск из листа
         *
         * @param name   - хеш выпуска
         * @param type   - тип таска
         * @return - был ли таск удален
         */
        public boolean remove(String name, String type) {
            for (LocalAsyncTask task : taskList) {
                // Matches when the name contains the given string and the type is equal. Returning
                // on the first match also keeps the for-each from running on after the list has
                // changed.
                if (task.name.contains(name) && task.type.equals(type)) {
                    return taskList.remove(task);
                }
            }
            return false;
        }

        /**
         * Builds a single log line from each task's toString, in list order.
         */
        public void printAll() {
            StringBuilder resultLog = new StringBuilder();
            resultLog.append("local tasks: ");
            for (LocalAsyncTask task : taskList) {
                resultLog.append(task.toString()).append(" ");
            }
            Log.d("MyLog_LocalTask", resultLog.toString());
        }

        /**
         * Locks on this list, not on the manager. It iterates over a copy because remove changes
         * taskList, and cancel(true) lets the running task's thread be interrupted.
         */
        public synchronized void pauseTask(String name) {
            for (LocalAsyncTask task : new ArrayList<>(taskList)) {
                if (task.name.contains(name)) {
                    task.cancel(true);
                    remove(task);
                }
            }
        }
    }
}

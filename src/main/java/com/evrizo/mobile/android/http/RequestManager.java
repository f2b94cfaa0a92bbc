package com.evrizo.mobile.android.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrizo.mobile.android.MobileConfig;
import com.evrizo.mobile.android.log.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RequestManager implements IRequestManager
{

    // ////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES
    // ////////////////////////////////////////////////////////////////////

    private static RequestManager instance;
    /**
     * An executor service that runs stuff on another thread in the background.
     * This one is fixed on 1 thread, so all network requests are executed in
     * order.
     */
    private static ExecutorService workerSingle;

    /**
     * An executor service that runs stuff on another thread in the background.
     * This one is scaled to run one request in the background and allows our
     * event channel thread to be running in the same time.
     */
    private static ExecutorService workerEventChannel;
    /**
     * An executor service that runs stuff on another thread. This one is a
     * scheduled executor because it needs to be able to schedule tasks in the
     * future.
     */
    private static ScheduledExecutorService workerTimeout;

    /**
     * queue normal requests
     */
    private Queue<RequestBuilder> highPrioQueue = new ConcurrentLinkedQueue<RequestBuilder>();
    /**
     * queue requests which have less priority
     */
    private Queue<RequestBuilder> lowPrioQueue = new ConcurrentLinkedQueue<RequestBuilder>();

    // ///////////////////////////////////////////////////////////////////
    // HTTP PARMAS
    // ///////////////////////////////////////////////////////////////////
    private HttpParams httpparams;
    private SchemeRegistry schemeRegistry;
    private ClientConnectionManager clientConnectionManager;

    // ///////////////////////////////////////////////////////////////////
    // HANDLER STUFF
    // ///////////////////////////////////////////////////////////////////

    protected static final int MSG_PROCESS_NEXT_REQUEST = 0;
    protected static final int MSG_RESTART_NETWORK = 1;
    private static final int MSG_REQUEST_ADDED = 2;
    private static final int MSG_QUEUE_TIMEOUT = 3;

    /**
     * This message handler is used when the queue has new elements (a new
     * Request was added to the queue). We don't run this message handler in the
     * network thread.
     */
    private Handler messageHandler = new Handler()
    {

        // whether the queue was found empty the last time it was processed
        private boolean empty = true;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                case MSG_PROCESS_NEXT_REQUEST:
                    if (Log.isLoggable("evrizo.http", Log.DEBUG))
                    {
                        Log.d("evrizo.http", "handleMessage: MSG_PROCESS_NEXT_REQUEST");
                    }

                    int low = lowPrioQueue.size();
                    int high = highPrioQueue.size();
                    if (Log.isLoggable("evrizo.http", Log.DEBUG))
                    {
                        Log.d("evrizo.http", "Number of requests in queue(high,low): " + high + "," + low);
                    }
                    RequestBuilder rb = null;
                    if (high > 0)
                    {
                        rb = highPrioQueue.peek();
                        if (Log.isLoggable("evrizo.http", Log.DEBUG))
                        {
                            Log.d("evrizo.http", "Processing high prio request (retry:" + rb.getRetry() + ")." + rb.getHttpRequest().getURI());
                        }

                    } else if (low > 0)
                    {
                        rb = lowPrioQueue.peek();
                        if (Log.isLoggable("evrizo.http", Log.DEBUG))
                        {
                            Log.d("evrizo.http", "Processing low prio request (retry:" + rb.getRetry() + ")." + rb.getHttpRequest().getURI());
                        }

                    } else
                    {
                        if (Log.isLoggable("evrizo.http", Log.DEBUG))
                        {
                            Log.i("evrizo.http", "No more requests in queue!");
                        }
                        empty = true;
                    }

                    if (rb != null)
                    {
                        int maxRetries = 3;
                        try
                        {
                            maxRetries = Integer.valueOf(MobileConfig.get().getValue(MobileConfig.Keys.RequestRetries, "3"));
                        } catch (IllegalArgumentException iae)
                        {

                        }

                        if (rb.getRetry() == maxRetries)
                        {
                            rb.stepRetry();
                            Log.i("evrizo.http", "Restarting network");
                            Message newMsg = Message.obtain();
                            newMsg.arg1 = MSG_RESTART_NETWORK;
                            newMsg.what = MSG_RESTART_NETWORK;
                            messageHandler.sendMessageDelayed(newMsg, messageDelay);
                            break;
                        } else
                        {
                            try
                            {
                                getWorkerSingle().execute(new ReqRun(rb));
                            } catch (RejectedExecutionException e)
                            {
                                if (Log.isLoggable("evrizo.http", Log.ERROR))
                                {
                                    Log.e("evrizo.http", "MessageHandler " +
                                        "MSG_PROCESS_NEXT_REQUEST: "
                                        + e);
                                }
                                rb.getCallback().onError(rb.getHttpRequest(), e);
                            } catch (NullPointerException e)
                            {
                                if (Log.isLoggable("evrizo.http", Log.ERROR))
                                {
                                    Log.e("evrizo.http", "MessageHandler " +
                                        "MSG_PROCESS_NEXT_REQUEST: "
                                        + e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    messageHandler.removeMessages(MSG_QUEUE_TIMEOUT);

                    if (highPrioQueue.size() > 0)
                    {
                        Message checkMsg = messageHandler.obtainMessage();
                        checkMsg.arg1 = MSG_QUEUE_TIMEOUT;
                        checkMsg.what = MSG_QUEUE_TIMEOUT;
                        messageHandler.sendMessageDelayed(checkMsg, 120000);
                    }

                    break;
                case MSG_REQUEST_ADDED:
                    if (Log.isLoggable("evrizo.http", Log.DEBUG))
                    {
                        Log.d("evrizo.http", "handleMessage: MSG_REQUEST_ADDED");
                    }

                    int numReqs = lowPrioQueue.size();
                    int numReqsH = highPrioQueue.size();

                    if (Log.isLoggable("evrizo.http", Log.DEBUG))
                    {
                        Log.d("evrizo.http", "Number of requests in queue(high,low): " + numReqsH + "," + numReqs);
                    }

                    if (msg.obj != null)
                    {
                        empty = ((Boolean)msg.obj).booleanValue();
                    }

                    // we only want to start queue when there is one element in
                    // it or it was empty some time before
                    if (numReqs + numReqsH == 1 || empty)
                    {
                        empty = false;
                        Message newMsg = Message.obtain();
                        newMsg.arg1 = MSG_PROCESS_NEXT_REQUEST;
                        newMsg.what = MSG_PROCESS_NEXT_REQUEST;
                        messageHandler.sendMessageDelayed(newMsg, messageDelay);
                    }
                    break;

                case MSG_RESTART_NETWORK:
                    if (Log.isLoggable("evrizo.http", Log.DEBUG))
                    {
                        Log.d("evrizo.http", "handleMessage: MSG_RESTART_NETWORK");
                    }

                    messageHandler.removeMessages(MSG_PROCESS_NEXT_REQUEST);
                    destroy(false);
                    RequestManager.get();
                    RequestManager.this.init();
                    Message newMsg = Message.obtain();
                    newMsg.arg1 = MSG_PROCESS_NEXT_REQUEST;
                    newMsg.what = MSG_PROCESS_NEXT_REQUEST;
                    messageHandler.sendMessageDelayed(newMsg, messageDelay);
                    break;

                case MSG_QUEUE_TIMEOUT:

                    if (highPrioQueue.size() > 0 || lowPrioQueue.size() > 0)
                    {
                        Log.e("evrizo.http", "Queue seems stuck. size: " + highPrioQueue.size() + ":"
                            + lowPrioQueue.size() + " restarting");

                        Message newM = Message.obtain();
                        newM.arg1 = MSG_RESTART_NETWORK;
                        newM.what = MSG_RESTART_NETWORK;
                        messageHandler.sendMessageDelayed(newM, messageDelay);
                    }
                    break;

            }

            super.handleMessage(msg);
        }
    };

    /**
     * The delay to send the {@link Message} which triggers a queue handling
     */
    private long messageDelay = 10;

    // //////////////////////////////////////////////////////////////////////
    // LIFESCYCLE
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initialize the RequestManager
     */
    private RequestManager()
    {
        init();
    }

    /**
     * Return a single thread worker(only ONE thread) to background jobs. Use
     * chanel for network request
     * 
     * @return the net single worker
     */
    private ExecutorService getWorkerSingle()
    {
        if (workerSingle == null)
        {
            workerSingle = Executors.newFixedThreadPool(1);
        }
        return workerSingle;
    }

    /**
     * Return a worker with two threads for event channel requests.
     * 
     * @return the event channel worker
     */
    private ExecutorService getWorkerEventChannel()
    {
        if (workerEventChannel == null)
        {
            // fixed threadpool with 2 threads, first thread will be constantly
            // blocked be event channel, second thread is reserved for ordinary
            // requests
            workerEventChannel = Executors.newFixedThreadPool(2);
        }
        return workerEventChannel;
    }

    /**
     * Return a single thread worker(only one thread) to disconnect timed out
     * request
     * 
     * @return the timeout worker
     */
    private ScheduledExecutorService getWorkerTimeout()
    {
        if (workerTimeout == null)
        {
            workerTimeout = Executors.newSingleThreadScheduledExecutor();
        }
        return workerTimeout;
    }

    public ClientConnectionManager getClientConnectionManager()
    {

        httpparams = new BasicHttpParams();

        HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
        try
        {
            HttpProtocolParams.setUserAgent(httpparams, MobileConfig.get().getValue(MobileConfig.Keys.UserAgent, "Android"));

        } catch (IllegalArgumentException iae)
        {
            HttpProtocolParams.setUserAgent(httpparams, "Android");
        }

        HttpProtocolParams.setUseExpectContinue(httpparams, false);

        int maxConns = ConnManagerParams.getMaxTotalConnections(httpparams);
        if (maxConns < 20)
        {
            ConnManagerParams.setMaxTotalConnections(httpparams, 20);

        }

        schemeRegistry = new SchemeRegistry();

        // HTTP
        schemeRegistry.register(
            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // HTTPS, the certificate must match the host name
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        clientConnectionManager = new ThreadSafeClientConnManager(httpparams, schemeRegistry);
        return clientConnectionManager;
    }

    /**
     * Initializes the request manager with an scheduler and an executor service
     * to run network jobs in the background.
     */
    private void init()
    {
        workerSingle = getWorkerSingle();
        workerEventChannel = getWorkerEventChannel();
        workerTimeout = getWorkerTimeout();

        clientConnectionManager = getClientConnectionManager();

    }

    // //////////////////////////////////////////////////////////////////
    // PUBLIC functions
    // //////////////////////////////////////////////////////////////////

    public static IRequestManager get()
    {
        if (instance == null)
        {
            instance = new RequestManager();
        }
        return instance;
    }

    public static boolean isAlive()
    {
        return (instance != null);
    }

    /**
     * Add a request to the (http) queue of requests. After the request is
     * processed, the callback in it is called.
     * 
     * @param requestBuilder the builder which contains the data of the request
     */
    public void add(RequestBuilder requestBuilder)
    {

        boolean isemptybeforeadding = false;
        int numReqs = lowPrioQueue.size();
        numReqs += highPrioQueue.size();
        if (numReqs == 0)
        {
            isemptybeforeadding = true;
        }

        if (requestBuilder.getPriority() == RequestBuilder.Priority.LOW)
        {
            lowPrioQueue.add(requestBuilder);
        }
        else if (requestBuilder.getPriority() == RequestBuilder.Priority.HIGH)
        {
            highPrioQueue.add(requestBuilder);
        }

        Message msg = Message.obtain();
        msg.arg1 = MSG_REQUEST_ADDED;
        msg.what = MSG_REQUEST_ADDED;

        msg.obj = new Boolean(isemptybeforeadding);

        messageHandler.sendMessageDelayed(msg, messageDelay);

    }

    public void addEventChannel(EventChannelRequestBuilder requestBuilder)
    {
        try
        {
            getWorkerEventChannel().execute(new ReqRun(requestBuilder));
        } catch (RejectedExecutionException e)
        {
            Logger.log("evrizo.http", "addEventChannel: " + e);
            requestBuilder.getCallback().onError(requestBuilder.getHttpRequest(), e);
        }
    }

    public void destroy()
    {
        destroy(true);
    }

    private void destroy(boolean nullifyInstance)
    {
        if (Log.isLoggable("evrizo.http", Log.DEBUG))
        {
            Log.d("evrizo.http", "Destroying RequestManager: " + this);
        }
        httpparams = null;
        // A restart (instance kept) runs on the main thread's handler, so it cancels running
        // tasks at once rather than wait for them.
        long wait = nullifyInstance ? 5 : 0;

        // TIMEOUT
        if (workerTimeout != null)
        {
            // Disable new tasks from being submitted
            workerTimeout.shutdown();
            try
            {
                // Wait a while for existing tasks to terminate
                workerTimeout.awaitTermination(wait, TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();
                }
            } catch (Exception e)
            {
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();
                }
            }
            if (!workerTimeout.isTerminated())
            {
                // Cancel currently executing tasks
                workerTimeout.shutdownNow();
            }
        }

        // EVENT CHANNEL
        if (workerEventChannel != null)
        {
            // Disable new tasks from being submitted
            workerEventChannel.shutdown();
            try
            {
                // Wait a while for existing tasks to terminate
                workerEventChannel.awaitTermination(wait, TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();
                }
            } catch (Exception e)
            {
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();
                }
            }
            if (!workerEventChannel.isTerminated())
            {
                // Cancel currently executing tasks
                workerEventChannel.shutdownNow();
            }
        }

        // SINGLE WORKER
        if (workerSingle != null)
        {
            // Disable new tasks from being submitted
            workerSingle.shutdown();
            try
            {
                // Wait a while for existing tasks to terminate
                workerSingle.awaitTermination(wait, TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();
                }
            } catch (Exception e)
            {
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();
                }
            }
            if (!workerSingle.isTerminated())
            {
                // Cancel currently executing tasks
                workerSingle.shutdownNow();
            }
        }
        if (clientConnectionManager != null)
        {
            clientConnectionManager.shutdown();
        }

        // release references for GC
        workerSingle = null;
        workerEventChannel = null;
        workerTimeout = null;
        clientConnectionManager = null;

        if (nullifyInstance)
        {
            instance = null;
        }

    };

    /**
     * Destroys ONLY the Event channel bits so we can restart it.
     */
    public void resetEventChannelStuff()
    {
        httpparams = null;

        if (workerEventChannel != null)
        {
            // Disable new tasks from being submitted
            workerEventChannel.shutdown();
            try
            {
                // Wait a while for existing tasks to terminate
                workerEventChannel.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e)
            {
            }
            if (!workerEventChannel.isTerminated())
            {
                // Cancel currently executing tasks
                workerEventChannel.shutdownNow();
            }
            workerEventChannel = null;
        }
        if (clientConnectionManager != null)
        {
            clientConnectionManager.shutdown();
        }
        clientConnectionManager = null;

        init();
    }

    public void resetQueues()
    {
        while (!lowPrioQueue.isEmpty())
        {
            RequestBuilder rb = lowPrioQueue.poll();
            rb.cancel();
        }

        while (!highPrioQueue.isEmpty())
        {
            RequestBuilder rb = highPrioQueue.poll();
            rb.cancel();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Private Inner class
    // //////////////////////////////////////////////////////////////////////

    /**
     * The runnable that actually executes the http request
     * 
     */
    private class ReqRun implements Runnable
    {
        private final RequestBuilder requestBuilder;

        /**
         * The maximum number of retries allowed for the request
         */
        private Integer maxRetries;

        private ReqRun(RequestBuilder requestBuilder)
        {
            this.requestBuilder = requestBuilder;
            // Default of 3, used when the config value can't be read.
            maxRetries = 3;
            try
            {
                maxRetries = Integer.valueOf(MobileConfig.get().getValue(MobileConfig.Keys.RequestRetries, "3"));
            } catch (IllegalArgumentException iae)
            {
            }
        }

        public void run()
        {
            if (Log.isLoggable("evrizo.http", Log.DEBUG))
            {
                Log.d("evrizo.http", "Thread: " + Thread.currentThread());
            }

            if (Log.isLoggable("evrizo.http", Log.DEBUG))
            {
                Log.d("evrizo.http", "Timeout: " + requestBuilder.getTimeout());
            }

            final HttpRequestBase request = requestBuilder.getHttpRequest();
            final int retry = requestBuilder.getRetry();
            if (Log.isLoggable("evrizo.http", Log.DEBUG))
            {
                Log.d("evrizo.http", "Try number = " + retry);
            }

            TimeoutRequest req = new TimeoutRequest(request, requestBuilder);

            try
            {
                getWorkerTimeout().schedule(
                    req,
                    requestBuilder.getTimeout(), TimeUnit.MILLISECONDS);
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    Log.d("evrizo.http", "Adding timeout: " + request.getURI());
                }
            } catch (RejectedExecutionException e)
            {
                if (Log.isLoggable("evrizo.http", Log.ERROR))
                {
                    Log.e("evrizo.http", "Adding timeout failed: " + request.getURI() + ", Exception: " + e);
                }
            }

            try
            {

                final HttpResponse httpResponse;
                if (requestBuilder instanceof EventChannelRequestBuilder
                    || request.getMethod().equals("PUT"))
                {
                    DefaultHttpClient httpClient = new DefaultHttpClient(
                        clientConnectionManager, httpparams);
                    httpResponse = httpClient.execute(request);
                }
                else
                {
                    final HttpClient httpClient = new DefaultHttpClient();
                    httpResponse = httpClient.execute(request);
                }

                if (!(requestBuilder instanceof EventChannelRequestBuilder))
                {
                    if (Log.isLoggable("evrizo.http", Log.DEBUG))
                    {
                        Log.i("evrizo.http", "Request succeeded, process next(if any)");
                    }

                    if (requestBuilder.getPriority() == RequestBuilder.Priority.LOW)
                    {
                        lowPrioQueue.poll();
                    }
                    else if (requestBuilder.getPriority() == RequestBuilder.Priority.HIGH)
                    {
                        highPrioQueue.poll();
                    }
                    Message msg = Message.obtain();
                    msg.arg1 = MSG_PROCESS_NEXT_REQUEST;
                    msg.what = MSG_PROCESS_NEXT_REQUEST;
                    messageHandler.sendMessageDelayed(msg, messageDelay);
                }

                try
                {
                    requestBuilder.getCallback().onResponseReceived(request, httpResponse);
                } catch (RuntimeException e)
                {
                    // The request is done and left the queue: a failing callback must not fail
                    // it again, which would drop or repeat the next queued request.
                    Log.e("evrizo.http", request.getURI() + " callback: " + e);
                }
            } catch (Throwable e)
            {
                if (Log.isLoggable("evrizo.http", Log.ERROR))
                {
                    Log.e("evrizo.http", request.getURI() + " Exception: " + e);

                }
                if (Log.isLoggable("evrizo.http", Log.DEBUG))
                {
                    e.printStackTrace();

                }
                if (!(requestBuilder instanceof EventChannelRequestBuilder))
                {
                    if (retry >= maxRetries)
                    {
                        if (requestBuilder.getPriority() == RequestBuilder.Priority.LOW)
                        {
                            lowPrioQueue.poll();
                        }
                        else if (requestBuilder.getPriority() == RequestBuilder.Priority.HIGH)
                        {
                            highPrioQueue.poll();
                        }
                        if (Log.isLoggable("evrizo.http", Log.ERROR))
                        {
                            Log.e("evrizo.http", "Telling listener about the crash");
                        }
                        requestBuilder.getCallback().onError(request, e);

                        Message msg = Message.obtain();
                        msg.arg1 = MSG_PROCESS_NEXT_REQUEST;
                        msg.what = MSG_PROCESS_NEXT_REQUEST;
                        messageHandler.sendMessageDelayed(msg, messageDelay);

                        return;

                    } else
                    {
                        requestBuilder.generateNewRequest();

                        Message msg = Message.obtain();
                        msg.arg1 = MSG_PROCESS_NEXT_REQUEST;
                        msg.what = MSG_PROCESS_NEXT_REQUEST;
                        messageHandler.sendMessageDelayed(msg, messageDelay);
                        return;
                    }
                } else
                {
                    requestBuilder.getCallback().onError(request, e);
                    return;
                }
            } finally
            {
                requestBuilder.stepRetry();
                req.setFinished(true);
            }
        }
    }

    /**
     * The runnable that is used by the timeout worker to kill off the connection
     * associated of a hanging http request. The request is checked via the
     * finished flag and the checking is done in an synchronized way so we don't
     * mistakenly shutdown a request which only finished at the moment when he
     * starts the disconnection
     * 
     */
    private class TimeoutRequest implements Runnable
    {
        private boolean finished;
        private final HttpRequestBase request;
        private final RequestBuilder requestBuilder;

        public TimeoutRequest(HttpRequestBase request, RequestBuilder requestBuilder)
        {
            this.request = request;
            this.requestBuilder = requestBuilder;
        }

        public void run()
        {
            // sync block so we can shutdown the request before it finishes
            synchronized (this)
            {
                if (!finished)
                {
                    Logger.log("evrizo.http", "Aborting: " + request.getURI());
                    if (!request.isAborted())
                    {
                        request.abort();
                    }
                    // an aborted event channel request reports the timeout to
                    // its callback
                    if (requestBuilder instanceof EventChannelRequestBuilder)
                    {
                        requestBuilder.getCallback().onError(request, new TimeoutException());
                    }
                }
                if (clientConnectionManager != null)
                {

                    // close all expired connections
                    clientConnectionManager.closeExpiredConnections();
                }
            }
        }

        public void setFinished(boolean finished)
        {
            synchronized (this)
            {
                this.finished = finished;
            }
        }
    }
}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs its own worker thread that waits for a command and performs one HTTP request at a time. The
 * caller polls state (1 started, 2 connecting, 3 posting, 4 reading, 5 failed or aborted, 6
 * success) and then calls takeResult. Most fields are static, so every instance shares one result,
 * URL, body and timeout.
 */
public final class HttpLoader implements Runnable
{
    private static byte[] result;
    private static long timeoutMillis;
    private static long timeRemaining;
    public static int totalBytes;
    public static int bytesTransferred;
    public int  state;
    
    private static byte[] postBody;
    public  boolean aborted;
    public  boolean busy;
    public  HttpConnection connection           = null;
    
    // state variables
    public  int     command                     = 0;
    private static String url;
    private static Thread worker;
    
    /** Creates a new instance of HttpLoader */
    public HttpLoader()
    {
        // start worker thread
        this.startWorker();
    }
    
    private void startWorker()
    {
        // state is idle
        this.state = 0;
        
        // start worker thread
        worker=new Thread(this);
        worker.start();
    }
    
    private void reset()
    {
        // clear result
        result=null;
        
        // unset connection state
        this.aborted=false;
        
        // clear bytes transferred
        this.bytesTransferred=0;
    }
    
    public static void setTimeout(final long milliseconds)
    {
        // timeout is set in milliseconds
        timeoutMillis = milliseconds;
    }
    
    public static byte[] takeResult()
    {
        // take & clear result data
        final byte[] take_result = result;
        result=null;
        
        return take_result;
    }
    
    /**
     * Called periodically by the game loop with the elapsed milliseconds. A remaining time of zero
     * means no countdown is running, so a timeout of zero never aborts anything.
     */
    public final void tickTimeout(final long millis)
    {
        do {
            if (timeRemaining == 0) break;
            
            /* decrement time remaining.
             if the time remaining expires then
             abort the connection and mark
             as aborted */
            timeRemaining-=millis;
            
            // On expiry the blocked worker is left to die: command 2 makes its loop return once it
            // wakes, and a fresh worker thread is started in its place.
            if (timeRemaining<=0)
            {
                // reset countdown
                timeRemaining=0;
                
                // abort download and cleanup resources
                this.abort();
                
                // release thread (with no call back)
                this.worker=null;
                
                // set timeout require a restart
                this.aborted=true;
                // The new worker also sees command 2 and exits at once, so the next start() has no
                // live thread to run it.
                this.state=5;
                this.command=2;
                
                // give last of its resources back
                System.gc();
                
                // restart thread
                worker=new Thread(this);
                worker.start();
            }
            
        } while(false);
    }
    
    // Starter method to be called by main game task
    public final void start(final String _url, final byte[] _body)
    {
        // clear connection and counters
        connection=null;
        // The countdown is armed before the worker picks up the command, so a stalled connect can
        // still time out.
        timeRemaining = timeoutMillis;
        totalBytes=0;
        bytesTransferred=0;
        // This value stays visible until the worker switches to state 2.
        state=1;
        
        // set defaults & clear result
        this.reset();
        
        // set vars
        url=_url;
        // url and postBody are written before command is set to 1, so the worker reads this
        // request's values.
        postBody=_body;
        
        // reset state.. start downloading
        this.command=1;
    }
    
    public final void stopWorker()
    {
        // set command
        this.command=2;
    }
    
    public final void abort()
    {
        // abort connection
        this.aborted=true;
        
        try
        {
            // close connection if needed
            if (connection != null)
            {
                // close connection
                connection.close();
            }
        } catch (Exception e) {}
        
        // reset if needed
        if (busy==false)
        {
            // While a request is running, the result is left alone; performRequest clears its own
            // flags and sets the final state.
            this.reset();
        }
    }
    
    // Loader must be running asynchronously to the main
    // game thread
    public final void run()
    {
        // loop
        // until it is time to die..
        do {
            
            // Polls every 100 ms while idle, so a request starts up to that long after start().
            if (this.command == 0)
            {
                // nothing to process, stay idle
                try
                {
                    // sleep
                    Thread.sleep(100);
                } catch (Exception ex) { }
                continue;
            }
            
            switch (this.command)
            {
                case 1:
                    
                    // reset abort flag
                    this.aborted=false;
                    
                    this.state=0x2;
                    // Every chunk written or read below re-arms this countdown, so the timeout
                    // limits the gap between chunks, not the whole transfer.
                    timeRemaining=timeoutMillis;
                    
                    // Reset state
                    this.command=0;
                    
                    // perform the connection
                    performRequest();
                    break;
                    
                // This is the only exit from the loop; after it a new thread must be started for
                // further requests.
                case 2:
                    
                    // reset state to idle
                    this.command=0;
                    
                    // kill me off..
                    return;
                    
                default:
                    break;
            }
            
        } while(true);
    }
    
    private void performRequest()
    {
        HttpConnection h = null;
        InputStream i = null;
        OutputStream o = null;
        
        int size = -1;
        int amountLeft = -1;
        int waitSize = 1024;
        
        final String _url=url;
        busy=true;
        
        String addr = new StringBuffer().append("http://").append(_url).toString();
        if (_url.startsWith("http://"))
        {
            addr = _url;
        }
        
        state=0x2;
        
        try
        {
            // open http connection
            Flags.runState &= ~4;
            h = (HttpConnection)Connector.open(addr);
            // Published so that abort() on another thread can close the connection and unblock a
            // pending read.
            connection=h;
            
            // Covers an abort that arrived while the connection was opening.
            if (aborted)
            {
                state=5;
                throw new Exception("Aborted reading");
            }
            
            if (postBody != null)
            {
                // Any error while posting is swallowed here, and the request still goes on to read
                // a response.
                try
                {
                    // a body was given, so post it
                    h.setRequestMethod(HttpConnection.POST);
                    // The length is sent as a decimal string, e.g. a 300-byte body gives "300".
                    h.setRequestProperty(
                        "Content-length", ""+ postBody.length);
                    h.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded");
                    
                    this.state=0x3;
                    o = h.openOutputStream();
                    DataOutputStream out = new DataOutputStream(o);
                    
                    // get total bytes & bytes transferred
                    size = totalBytes = postBody.length;
                    bytesTransferred = 0;
                    
                    if (size > 0)
                    {
                        // Writes in chunks of at most 1024 bytes with a 50 ms pause after each.
                        // For example, 2500 bytes are sent as 1024, 1024 and 452.
                        while (bytesTransferred < size)
                        {
                            timeRemaining=timeoutMillis;
                            
                            waitSize = 1024;
                            amountLeft = size - bytesTransferred;
                            
                            if ((amountLeft) < waitSize)
                            {
                                waitSize = amountLeft;
                            }
                            out.write(postBody, bytesTransferred, waitSize);
                            
                            bytesTransferred += waitSize;
                            
                            if (aborted)
                            {
                                throw new Exception("Aborted reading");
                            }
                            
                            try
                            {
                                Thread.sleep(SLEEP_TIME);
                            } catch (Exception ex) {}
                        }
                        
                        // clear body reference
                        postBody = null;
                    }
                    
                    // flush and prep for data
                    o.flush();
                } catch (Exception _ex) {}
            }
            
            // Reading starts even if posting failed. For a POST, opening the input stream is what
            // sends the request.
            i = h.openInputStream();
            
            // get response size
            totalBytes = (int)h.getLength();
            bytesTransferred = 0;
            
            // read response
            readResponse(i);
            
            // The body is read before the status is checked, so result can hold an error page
            // while the state is 5.
            if (h.getResponseCode()!=HttpConnection.HTTP_OK)
            {
                state=5;
            } else {
                state=6;
            }
        } catch (Exception ex) { state=5; }
        
        finally
        {
            // close connection
            try
            {
                // close input stream
                if (i != null) { i.close(); }
                
                // close connection
                if (h != null)
                {
                    h.close();
                    
                    // drop the connection reference
                    connection=null;
                }
                
                // close output stream
                if (o != null) { o.close(); }
                
            } catch (Exception _ex) {}
            
            // Cleared only after the connection is closed, so abort() will not reset the loader
            // during cleanup. The countdown ends with the request, so a finished request does not
            // time out later.
            timeRemaining=0;
            busy=false;
        }
    }
    
    private static final int SLEEP_TIME         = 50;
    private static final int READ_SIZE_BYTES    = 1024;
    
    private final void readResponse(final InputStream i)
    throws Exception
    {
        // read data
        int amountLeft = -1;
        int read=0;
        int readTotal=0;
        byte[] buff=null;
        byte[] total=null;
        ByteArrayOutputStream bs=null;
        
        // reset
        state=0x4;
        
        // set result as nothing
        result=null;
        bytesTransferred=0;
        
        // With a known length, reads stop after exactly that many bytes or at end of stream. A
        // stream that ends early gives a shorter result and is not treated as an error.
        if ((amountLeft = totalBytes) > 0)
        {
            buff = new byte[READ_SIZE_BYTES];
            // The buffer starts at no more than 1024 bytes and grows as needed.
            bs = new ByteArrayOutputStream(Math.min(amountLeft, READ_SIZE_BYTES));
            
            while (bytesTransferred < amountLeft)
            {
                // reset countdown for timeout
                timeRemaining=timeoutMillis;
                
                readTotal = READ_SIZE_BYTES;
                read = (amountLeft - bytesTransferred);
                
                // last read
                if ((read) < readTotal) { readTotal = read; }
                
                // read from socket
                if ((read = i.read(buff, 0, readTotal)) == -1)
                {
                    break;
                }
                
                bs.write(buff, 0, read);
                
                // increment bytes transferred
                bytesTransferred += read;
                
                if (aborted)
                {
                    throw new Exception("Aborted reading");
                }
                
                try
                {
                    // Sleep thread a wee bit
                    Thread.sleep(SLEEP_TIME);
                } catch (Exception ex) {}
            }
            
            total = bs.toByteArray();
        } else {
            // With no length known, reads 512-byte chunks until end of stream. A stalled server is
            // stopped only by tickTimeout closing the connection.
            buff = new byte[READ_SIZE_BYTES >>1];
            bs = new ByteArrayOutputStream();
            
            // just read
            while (true)
            {
                // reset countdown for timeout
                timeRemaining=timeoutMillis;
                
                // read
                if ((read = i.read(buff)) == -1)
                {
                    total = bs.toByteArray();
                    // Corrects the counter to the exact number of bytes collected.
                    bytesTransferred = total.length;
                    break;
                }
                
                bs.write(buff, 0, read);
                bytesTransferred += read;
                
                // The abort check runs after each chunk is stored, so the data already read is
                // dropped along with the exception.
                if (aborted)
                {
                    throw new Exception("Aborted reading");
                }
                
                try
                {
                    // Sleep thread a wee bit
                    Thread.sleep(SLEEP_TIME);
                } catch (Exception ex) {}
            }
        }
        
        // set result total bytes
        result=total;
    }
}

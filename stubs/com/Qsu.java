package com;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Replacement for the Qsu network shield SDK (not served by any registry here), its client side only:
 * once initialised with a key, CreateSisle opens a local port on 127.0.0.1 and carries every connection
 * made to it to ip:port, both ways.
 */
public class Qsu
{
    private static final String TAG = "Qsu";
    private static boolean logging = false;
    private static String key;

    public static void Log()
    {
        logging = true;
    }

    public static void Initialize(String key)
    {
        Qsu.key = key;
        log("initialised");
    }

    /** @return the local port that carries connections to ip:port, or -1 */
    public static int CreateSisle(final String ip, final int port)
    {
        if (key == null || key.isEmpty())
        {
            log("CreateSisle before Initialize");
            return -1;
        }
        final ServerSocket server;
        try
        {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e)
        {
            log("CreateSisle failed: " + e);
            return -1;
        }
        start(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Socket local = server.accept();
                        try
                        {
                            Socket remote = new Socket(ip, port);
                            pipe(local, remote);
                            pipe(remote, local);
                        } catch (IOException e)
                        {
                            log("no connection to " + ip + ":" + port + ": " + e);
                            close(local);
                        }
                    } catch (IOException e)
                    {
                        log("port " + server.getLocalPort() + " closed: " + e);
                        return;
                    }
                }
            }
        });
        log(server.getLocalPort() + " -> " + ip + ":" + port);
        return server.getLocalPort();
    }

    private static void pipe(final Socket from, final Socket to)
    {
        start(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] buffer = new byte[8192];
                try
                {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        out.write(buffer, 0, n);
                    }
                    to.shutdownOutput();
                    if (!from.isOutputShutdown())
                    {
                        return; // the other way still runs and closes both
                    }
                } catch (IOException e)
                {
                    log("connection ended: " + e);
                }
                close(from);
                close(to);
            }
        });
    }

    private static void start(Runnable task)
    {
        Thread thread = new Thread(task, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket)
    {
        try
        {
            socket.close();
        } catch (IOException e)
        {
            log("close failed: " + e);
        }
    }

    private static void log(String msg)
    {
        if (logging)
        {
            Log.i(TAG, msg);
        }
    }
}

package com.galnorix.lianyun;

public class JMError
{
    /** How an HTTP call of JMHttp ended; the name is what the game gets on an error. */
    public enum NetError
    {
        OK,
        NO_NETWORK,
        TIME_OUT,
        FAIL
    }
}

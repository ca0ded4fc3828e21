package com.lanrino.ioioscript;

// A connection that NetClient sends and receives bytes over.
public interface INetComms {
   boolean Open(String host, int port) throws Exception;

   void Close() throws Exception;

   void Send(byte[] data, boolean flush);

   // Fills exactly count bytes, waiting up to the timeout.
   void Receive(byte[] buffer, int count) throws Exception;

   // What has arrived: 0 when nothing waits, -1 when the stream has ended.
   int Receive(byte[] buffer) throws Exception;

   /**
    * In seconds, fractions allowed: 0.5 bounds a counted read to 500 ms where the transport can.
    */
   void SetTimeout(float seconds);

   float GetTimeout();

   boolean IsConnected() throws Exception;

   boolean IsEnabled() throws Exception;
}

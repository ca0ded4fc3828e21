package com.lanrino.ioioscript;

// Where an object's callbacks go: script code to run, or an error to report.
public interface IEvent {
   /**
    * IOIOScript runs this through execJs, so quotes in code must come escaped as \".
    */
   void OnEvent(String code);

   void OnError(String error);
}

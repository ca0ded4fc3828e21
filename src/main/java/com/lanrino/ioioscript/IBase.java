package com.lanrino.ioioscript;

// A script object that is told the id under which the registry holds it.
public interface IBase {
   /**
    * Takes the id under which the registry holds this object.
    */
   void SetId(String id);
}

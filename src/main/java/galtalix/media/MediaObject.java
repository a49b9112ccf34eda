package galtalix.media;

import java.util.Objects;

/**
 * Base for all wrappers; instance is the library object reflected calls run against, and may be
 * null.
 */
public class MediaObject {

   Object instance;

   MediaObject(Object x) 
      { instance = x; }

   /**
    * Wrappers of equal library objects are equal, so that lists of wrappers can be merged.
    */
   public boolean equals(Object x)
      { return x instanceof MediaObject && Objects.equals(instance,((MediaObject)x).instance); }

   public int hashCode()
      { return Objects.hashCode(instance); }
   
}

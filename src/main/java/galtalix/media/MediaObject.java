package galtalix.media;

/**
 * Base for all wrappers; instance is the library object reflected calls run against, and may be
 * null.
 */
public class MediaObject {

   Object instance;

   MediaObject(Object x) 
      { instance = x; }
   
}

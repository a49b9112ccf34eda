/*
 * Wraps a library media locator with no operations; its loadMethods has nothing to look up.
 */
package galtalix.media;

public class MediaLocator extends MediaObject {

   static Class type;

   static void loadMethods() throws NoSuchMethodException {
      }

   MediaLocator(Object x) { super(x); }   
   

}

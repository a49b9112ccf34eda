/*
 * A checked Exception, not an Error, that carries the library failure as its cause.
 */
package galtalix.media;

public class NotRealizedError extends Exception{

   static Class type;

   static void loadMethods() throws NoSuchMethodException {
      }
   
   NotRealizedError(Throwable t)
      { super(t); }

}

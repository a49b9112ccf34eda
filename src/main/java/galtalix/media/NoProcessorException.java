/*
 * Checked exception that carries a library failure as its cause; it has no members to look up.
 */
package galtalix.media;

public class NoProcessorException extends Exception{

   static Class type;

   static void loadMethods() throws NoSuchMethodException {
      }
   
   NoProcessorException(Throwable t)
      { super(t); }

}

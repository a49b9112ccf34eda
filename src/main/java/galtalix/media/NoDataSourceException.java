/*
 * Checked exception that carries a library failure as its cause; it needs no reflective members.
 */
package galtalix.media;

public class NoDataSourceException extends Exception{

   static Class type;

   static void loadMethods() throws NoSuchMethodException {
      }
   
   NoDataSourceException(Throwable t)
      { super(t); }

}

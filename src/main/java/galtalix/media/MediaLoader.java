/*
 * Binds every wrapper class to the javax.media library at run time. load resolves each library
 * class through the given class loader into the wrappers' static type fields, then calls each
 * wrapper's static loadMethods by reflection to cache Method, Constructor and field values. It
 * must run and return true before any wrapper is used, because the wrappers dereference those
 * static fields. A missing class makes load return false before any members are loaded, though
 * types set earlier keep their values.
 */
package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaLoader
   {

   /**
    * Shared empty arrays used for every no-argument getMethod and invoke call.
    */
   static Class[] no_parms = new Class[0];
   static Object[] no_args = new Object[0];

   public static boolean load(ClassLoader loader)
      {
      try
         {
         // Every type is assigned before any loadMethods runs, because some lookups use another
         // wrapper's type as a parameter type. For example, FormatControl needs Format.type.
         Buffer.type = loader.loadClass("javax.media.Buffer");
         BufferToImage.type = loader.loadClass("javax.media.util.BufferToImage");
         CaptureDevice.type = loader.loadClass("javax.media.protocol.CaptureDevice");
         CaptureDeviceInfo.type = loader.loadClass("javax.media.CaptureDeviceInfo");
         CaptureDeviceManager.type = loader.loadClass("javax.media.CaptureDeviceManager");
         Controller.type = loader.loadClass("javax.media.Controller");
         ControllerEvent.type = loader.loadClass("javax.media.ControllerEvent");
         ControllerListenerImpl.type = loader.loadClass("javax.media.ControllerListener");
         DataSource.type = loader.loadClass("javax.media.protocol.DataSource");
         Format.type = loader.loadClass("javax.media.Format");
         FormatControl.type = loader.loadClass("javax.media.control.FormatControl");
         Manager.type = loader.loadClass("javax.media.Manager");
         MediaLocator.type = loader.loadClass("javax.media.MediaLocator");
         NoDataSourceException.type = loader.loadClass("javax.media.NoDataSourceException");
         NoProcessorException.type = loader.loadClass("javax.media.NoProcessorException");
         NotRealizedError.type = loader.loadClass("javax.media.NotRealizedError");
         Processor.type = loader.loadClass("javax.media.Processor");
         PushBufferDataSource.type = loader.loadClass("javax.media.protocol.PushBufferDataSource");
         PushBufferStream.type = loader.loadClass("javax.media.protocol.PushBufferStream");
         RealizeCompleteEvent.type = loader.loadClass("javax.media.RealizeCompleteEvent");
         RGBFormat.type = loader.loadClass("javax.media.format.RGBFormat");
         VideoFormat.type = loader.loadClass("javax.media.format.VideoFormat");
         YUVFormat.type = loader.loadClass("javax.media.format.YUVFormat");
         }
      catch (ClassNotFoundException e) { return false; }
      // Reached only when every class has resolved.
      loadMethods();
      return true;
      }

   public static boolean loadSystem()
      { return load(ClassLoader.getSystemClassLoader()); }

   private static void loadMethods()
      {
      // Classes whose loadMethods is called. Order does not matter, since those methods read only
      // type fields that are already set. CaptureDevice is left out, and its own lookup runs after
      // the loop.
      Class[] all = new Class[] 
         {
         Buffer.class,
         BufferToImage.class,
         CaptureDeviceInfo.class,
         CaptureDeviceManager.class,
         Controller.class,
         ControllerEvent.class,
         ControllerListenerImpl.class,
         DataSource.class,
         Format.class,
         FormatControl.class,
         Manager.class,
         MediaLocator.class,
         NoDataSourceException.class,
         NoProcessorException.class,
         NotRealizedError.class,
         Processor.class,
         PushBufferDataSource.class,
         PushBufferStream.class,
         RealizeCompleteEvent.class,
         RGBFormat.class,
         VideoFormat.class,
         YUVFormat.class
         };

      for (int i = 0; i<all.length; i++)
         {
         Method loadMethod;
         String name = all[i].getName();
         try {
            // getDeclaredMethod finds only a method declared on that class itself, not an
            // inherited one. A listed class without its own loadMethods is reported and skipped.
            loadMethod = all[i].getDeclaredMethod("loadMethods",no_parms);
            }
         catch (NoSuchMethodException e)
            {
            System.err.println("Could not find "+name+".loadMethods()");
            continue;
            }
         try {
         // The method is static, so the receiver is null. It is package-private but reachable
         // because this class is in the same package.
         loadMethod.invoke(null,no_args);
            }
         catch (IllegalAccessException e)
            { throw new RuntimeException(e); }
         catch (InvocationTargetException e)
            {
            // A member lookup failure is logged, and loading goes on with the next class, so load
            // still returns true. Any other exception stops loading with an unchecked exception.
            Throwable t = e.getTargetException();
            if (t instanceof NoSuchMethodException)
               {
               System.err.println("Error in loading "+name+" methods");
               }
            else if (t instanceof NoSuchFieldException)
               {
               System.err.println("Error in loading "+name+" fields");
               }
            else throw new RuntimeException(e);
            }
         }
      try {
         // Runs after the loop; a failure here is only logged.
         CaptureDevice.loadCDMethods();
         }
      catch (NoSuchMethodException e)
         {
         System.err.println("Error in loading CaptureDevice methods");
         }
      }

   }

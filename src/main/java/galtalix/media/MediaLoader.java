package galtalix.media;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds the wrapper classes to a media library found through a given class loader. load must
 * succeed before any wrapper is used, since every wrapper reads its static type and Method fields.
 */
public class MediaLoader
   {

   /**
    * Shared empty arrays for getMethod and invoke calls that take no parameters.
    */
   static Class[] no_parms = new Class[0];
   static Object[] no_args = new Object[0];

   /**
    * Cached wrapper Class objects, filled on first use by loadMethods so later loads reuse them.
    */
   static Class bufferClass;
   static Class bufferToImageClass;
   static Class captureDeviceInfoClass;
   static Class captureDeviceManagerClass;
   static Class controllerClass;
   static Class controllerEventClass;
   static Class controllerListenerImplClass;
   static Class dataSourceClass;
   static Class formatClass;
   static Class formatControlClass;
   static Class managerClass;
   static Class mediaLocatorClass;
   static Class noDataSourceExceptionClass;
   static Class noProcessorExceptionClass;
   static Class notRealizedErrorClass;
   static Class processorClass;
   static Class pushBufferDataSourceClass;
   static Class pushBufferStreamClass;
   static Class realizeCompleteEventClass;
   static Class rgbFormatClass;
   static Class videoFormatClass;
   static Class yuvFormatClass;

   /**
    * Returns false if any class is missing; types set before the failure stay assigned, and no
    * method lookups run.
    */
   public static boolean load(ClassLoader loader)
      {
      try
         {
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
      // Lookups run only after every type is set, because some use other wrappers' types as
      // parameter classes, such as VideoFormat.type and Format.type.
      loadMethods();
      return true;
      }

   public static boolean loadSystem()
      { return load(ClassLoader.getSystemClassLoader()); }

   /**
    * Runs each wrapper's static loadMethods reflectively. A missing method or field is only logged
    * and the loop continues, so load still returns true while that wrapper's Method fields stay
    * null.
    */
   private static void loadMethods()
      {
      // CaptureDevice is not listed; its lookups run through loadCDMethods after the loop.
      Class[] all = new Class[] 
         {
         (bufferClass != null ? bufferClass : (bufferClass = classForName("galtalix.media.Buffer"))),
         (bufferToImageClass != null ? bufferToImageClass : (bufferToImageClass = classForName("galtalix.media.BufferToImage"))),
         (captureDeviceInfoClass != null ? captureDeviceInfoClass : (captureDeviceInfoClass = classForName("galtalix.media.CaptureDeviceInfo"))),
         (captureDeviceManagerClass != null ? captureDeviceManagerClass : (captureDeviceManagerClass = classForName("galtalix.media.CaptureDeviceManager"))),
         (controllerClass != null ? controllerClass : (controllerClass = classForName("galtalix.media.Controller"))),
         (controllerEventClass != null ? controllerEventClass : (controllerEventClass = classForName("galtalix.media.ControllerEvent"))),
         (controllerListenerImplClass != null ? controllerListenerImplClass : (controllerListenerImplClass = classForName("galtalix.media.ControllerListenerImpl"))),
         (dataSourceClass != null ? dataSourceClass : (dataSourceClass = classForName("galtalix.media.DataSource"))),
         (formatClass != null ? formatClass : (formatClass = classForName("galtalix.media.Format"))),
         (formatControlClass != null ? formatControlClass : (formatControlClass = classForName("galtalix.media.FormatControl"))),
         (managerClass != null ? managerClass : (managerClass = classForName("galtalix.media.Manager"))),
         (mediaLocatorClass != null ? mediaLocatorClass : (mediaLocatorClass = classForName("galtalix.media.MediaLocator"))),
         (noDataSourceExceptionClass != null ? noDataSourceExceptionClass : (noDataSourceExceptionClass = classForName("galtalix.media.NoDataSourceException"))),
         (noProcessorExceptionClass != null ? noProcessorExceptionClass : (noProcessorExceptionClass = classForName("galtalix.media.NoProcessorException"))),
         (notRealizedErrorClass != null ? notRealizedErrorClass : (notRealizedErrorClass = classForName("galtalix.media.NotRealizedError"))),
         (processorClass != null ? processorClass : (processorClass = classForName("galtalix.media.Processor"))),
         (pushBufferDataSourceClass != null ? pushBufferDataSourceClass : (pushBufferDataSourceClass = classForName("galtalix.media.PushBufferDataSource"))),
         (pushBufferStreamClass != null ? pushBufferStreamClass : (pushBufferStreamClass = classForName("galtalix.media.PushBufferStream"))),
         (realizeCompleteEventClass != null ? realizeCompleteEventClass : (realizeCompleteEventClass = classForName("galtalix.media.RealizeCompleteEvent"))),
         (rgbFormatClass != null ? rgbFormatClass : (rgbFormatClass = classForName("galtalix.media.RGBFormat"))),
         (videoFormatClass != null ? videoFormatClass : (videoFormatClass = classForName("galtalix.media.VideoFormat"))),
         (yuvFormatClass != null ? yuvFormatClass : (yuvFormatClass = classForName("galtalix.media.YUVFormat")))
         };

      for (int i = 0; i<all.length; i++)
         {
         Method loadMethod;
         String name = all[i].getName();
         try {
            // getDeclaredMethod ignores inherited methods, so each listed class needs its own
            // loadMethods, even an empty one.
            loadMethod = all[i].getDeclaredMethod("loadMethods",no_parms);
            }
         catch (NoSuchMethodException e)
            {
            System.err.println("Could not find "+name+".loadMethods()");
            continue;
            }
         try {
         // A null receiver is used for the static method; package-private access works because
         // MediaLoader is in the same package.
         loadMethod.invoke(null,no_args);
            }
         catch (IllegalAccessException e)
            { throw new RuntimeException(e); }
         catch (InvocationTargetException e)
            {
            // Unwraps the real failure: missing members are logged only, other errors propagate.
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
      // Relies on CaptureDevice.type already set by load.
      try {
         CaptureDevice.loadCDMethods();
         }
      catch (NoSuchMethodException e)
         {
         System.err.println("Error in loading CaptureDevice methods");
         }
      }

   /**
    * A missing wrapper class becomes an unchecked NoClassDefFoundError carrying the original
    * message.
    */
   static Class classForName(String s)
      {
      try {return Class.forName(s);}
      catch(ClassNotFoundException x)
         {throw new NoClassDefFoundError(x.getMessage());}
      }

   }

/*
 * Hooks the movie rental application into the Galleon server. Galleon's call to initialize creates
 * a GalleonFactoryHandler. Each createApplication then builds a Properties configuration by
 * layering Galleon's saved settings over the handler's base configuration, and gives it to the new
 * application. Stream lookups try the handler first and fall back to the Galleon factory, and a
 * configuration change passes a new video directory to the video server. initialize must run
 * before createApplication or getStream, because both use the handler it creates.
 */
package com.lanritor.movierentals.tivo.galleon;

import com.lanritor.movierentals.tivo.MovieRentalApplication;
import com.lanritor.movierentals.video.VideoServer;
import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.lnicholls.galleon.app.AppContext;
import org.lnicholls.galleon.app.AppFactory;
import org.lnicholls.galleon.util.Tools;

public class MovieRentals extends MovieRentalApplication
{
	private static final Logger log = Logger.getLogger(MovieRentals.class);

    public static final String TITLE = MovieRentalApplication.TITLE;
    public static final String URI = MovieRentalApplication.URI;

    public static class MovieRentalsFactory extends AppFactory
    {
        private FactoryHandler handler;

        public MovieRentalsFactory()
        {
        }

        public IApplication createApplication(IContext context) throws IOException
        {
            // The superclass creates the instance; the cast assumes it produces a MovieRentals.
            MovieRentals app = (MovieRentals) super.createApplication(context);

            // Apply the configuration to the new application.
            Properties config = handler.createConfiguration();
            app.setConfig(config);
            
            return app;
        }

        public InputStream getStream(String uri) throws IOException
        {
            // A null from the handler means it has no stream for this URI, so the default factory
            // lookup is used.
            InputStream in = handler.getStream(uri);
            if (in != null) return in;
            return super.getStream(uri);
        }
        
        /**
         * Initialize this factory.
         */
        public void initialize()
        {
        	handler  = new GalleonFactoryHandler(this);
        	handler.init();
        }

		/**
		 * Called when the app configuration changes.
		 */
		public void updateAppContext(AppContext appContext)
		{
			super.updateAppContext(appContext);
			
			// Only a non-null video directory changes the video server's base directory; a cleared
			// setting leaves the previous directory in place.
			MovieRentalsConfiguration config = (MovieRentalsConfiguration) appContext.getConfiguration();
			
			if (config.getVideoDir()!=null)
			{
				VideoServer videoServer = getVideoServer();
				videoServer.setBaseDir(new File(config.getVideoDir()));
			}
			
		}
    }
    
	static class GalleonFactoryHandler extends FactoryHandler
	{
		private AppFactory appFactory;

		public GalleonFactoryHandler(AppFactory appFactory)
		{
			this.appFactory = appFactory;
		}

		public Properties createConfiguration(String configFile)
		{
			// Settings are read from the factory's current app context, so each configuration
			// reflects what Galleon holds when the application is created.
			MovieRentalsConfiguration config = (MovieRentalsConfiguration) appFactory.getAppContext().getConfiguration();

			Properties props = super.createConfiguration(configFile);
			
			if (config.getEmail()!=null)
				props.setProperty("email", config.getEmail());

			// The stored password is decrypted with Tools.decrypt before it goes into the
			// properties.
			if (config.getPassword()!=null)	
				props.setProperty("password", Tools.decrypt(config.getPassword()));

			if (config.getService()!=null)	
			{
				// The service setting is used as a resource key: "<service>.class" gives the class
				// name stored under serviceClass.
				String name = I18n.RESOURCES.getString(config.getService()+".class");
				props.setProperty("serviceClass", name);
			}
			
			if (config.getFfmpeg()!=null)	
				props.setProperty("ffmpeg.executable", config.getFfmpeg());

			if (config.getMplayer()!=null)	
				props.setProperty("mplayer.executable", config.getMplayer());
		
			if (config.getVideoDir()!=null)	
				props.setProperty("videoServer.dir", config.getVideoDir());
			
			// Unlike the other settings, auto-update is always written, as "true" or "false",
			// overriding any base value.
			props.setProperty("template.autoUpdates", Boolean.toString(config.isAutoUpdate()));
			
			// The template directory is chosen in this order: the Galleon setting, then a value
			// already in the base properties, then the "conf" system property plus "/templates".
			// With none of these set it becomes "../conf/templates".
			if (config.getTemplateDir()!=null)	
				props.setProperty("template.dir", config.getTemplateDir());
			else if (props.getProperty("template.dir")==null)
			{
				String confDir = System.getProperty("conf");
				if (confDir==null)
					confDir = "../conf";
				props.setProperty("template.dir", confDir+"/templates");
			}
			
			return props;
		}
	}
}

package cat.gencat.util.scanner;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * Simple Logger implementation. Based on Singleton pattern.
 * 
 */
public class Logger {
	/**
	 * The levels rise by one from DEBUG to FATAL, and checkpriority relies on that order, so a new
	 * level must keep its place in the sequence.
	 */
	public final static int DEBUG_PRIORITY = 0;
	public final static int INFO_PRIORITY = DEBUG_PRIORITY + 1;
	public final static int WARN_PRIORITY = INFO_PRIORITY + 1;
	public final static int ERROR_PRIORITY = WARN_PRIORITY + 1;
	public final static int FATAL_PRIORITY = ERROR_PRIORITY + 1;
	
	protected static Logger log;
	protected SimpleDateFormat dateFormat;
	protected BufferedWriter buffer;
	protected int priority = Logger.WARN_PRIORITY;
	
	 /**
     * The default constructor is protected, as this class is a Singleton
     * @param file
     */
	protected Logger(String file) {
		super();
		// This changes the default locale of the whole JVM, not only of this logger, and it
		// happens each time a Logger is built.
		Locale.setDefault(new Locale("es","ES"));
		dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		try {
			if (file == null)
				file = "logger.log";
			// The file is opened in append mode, so earlier entries are kept. A null path means
			// "logger.log" in the working directory.
			buffer = new BufferedWriter(new FileWriter(file, true));
		}
				catch (IOException e) {
			   e.printStackTrace();
		   }
		   catch(Exception e) {
			   e.printStackTrace();
		   }
		   catch(Error e) {
			   e.printStackTrace();
		   }
	}
	 /**
     * Static factory method:
     * Defines a new logger with priority WARN and the default logger file,
     * unless a logger already exists.
     * @return Logger: instance of Logger.
     */
	public static Logger getLogger() {
		return getLogger(Logger.WARN_PRIORITY, null);
	}
	 /**
     * Static factory method:
     * Defines a new logger with a priority and the default logger file,
     * unless a logger already exists.
     * @param priority
     * 		int: Logger minimum priority.
     * @return Logger: instance of Logger.
     */
	public static Logger getLogger(int priority) {
		return getLogger(priority, null);
	}
	 /**
     * Static factory method:
     * Defines a new logger with a priority and the path of 
     * the logger file, unless a logger already exists.
     * @param priority
     * 		int: Logger minimum priority.
     * @param file
     * 		String: path of the logger file.
     * @return Logger: instance of the log singleton.
     */
	public static Logger getLogger(int priority, String file) {
		// Only the first call creates the logger; priority and file given in later calls are
		// ignored.
		if (log == null) {
			log = new Logger(file);
			log.setpriority(priority);
			}
		return log;
	}
	protected void setpriority(int priority) { 
		this.priority = priority;
	}
	 /**
    * Checks if a priority is equal or higher to the logger priority.
    * @param priority 
    * 			priority as one of the ..._PRIORITY constant values
    * @return boolean 
    * 			"true" if priority is equal or higher to the logger priority;
    * 			"false" otherwise.   
    */	
	protected boolean checkpriority(int priority) {
		// With the default WARN level (2), DEBUG (0) and INFO (1) are dropped, while WARN, ERROR
		// and FATAL are written.
		if (priority >= this.priority)
			return true;
		return false;
	}
	 /**
     * Generates log text for a DEBUG priority.
     * @param message
     */
	public void debug(Object message) { 
		log(Logger.DEBUG_PRIORITY, message);}
	 /**
     * Generates log text for an INFO priority.
     * @param message
     */
	public void info(Object message) { 
		log(Logger.INFO_PRIORITY, message);}
	 /**
     * Generates log text for a WARN priority.
     * @param message
     */
	public void warn(Object message) { 
		log(Logger.WARN_PRIORITY, message);}
	 /**
     * Generates log text for an ERROR priority.
     * @param message
     */
	public void error(Object message) { 
		log(Logger.ERROR_PRIORITY, message);}
	 /**
     * Generates log text for a FATAL priority.
     * @param message
     */
	public void fatal(Object message) { 
		log(Logger.FATAL_PRIORITY, message);}
	
	 /**
     * Adds text to the log buffer only when the message priority is equal or higher
     * to the logger priority. The written log message contains date and time 
     * of the moment of logging, a string showing the priority of the message
     * (" DEBUG - ", " INFO - ", " WARN - ", " ERROR - " or " FATAL - ") and the
     * message that should be written on the log file.
     * @param priority
     * 			int: the message priority
     * @param message
     */
	public void log(int priority, Object message) { 
		// Filtering comes first, so dropped messages never build a line.
		if (!checkpriority(priority))
			return;
		if (buffer == null)
			return;
		
		try { 
			Calendar calendar = Calendar.getInstance();
			StringBuffer linia = new StringBuffer();
			linia.append(dateFormat.format(calendar.getTime()));

			switch (priority) {
				case Logger.DEBUG_PRIORITY:
					linia.append(" DEBUG - ");
					break;
				case Logger.INFO_PRIORITY:
					linia.append(" INFO - ");
					break;
				case Logger.WARN_PRIORITY:
					linia.append(" WARN - ");
					break;
				case Logger.ERROR_PRIORITY:
					linia.append(" ERROR - ");
					break;
				case Logger.FATAL_PRIORITY:
					linia.append(" FATAL - ");
					break;
				// A priority outside 0 to 4 that passes the check is still written, with no level
				// name.
				default:
					linia.append(" - ");
			}

			// A null message throws NullPointerException, which the IOException handler does not
			// catch.
			linia.append(message.toString());

			buffer.write(linia.toString());
			buffer.newLine();
			// Each line is flushed at once because the writer is never closed here.
			buffer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package cat.gencat.util.scanner;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

public class Scanner extends JApplet {

	private static final long serialVersionUID = 1L;

	private final static String NEW_ACTION = "nou";

	private final static String SAVE_ACTION = "grabar";

	private final static String PAGE_ADD_ACTION = "afegirPagina";

	private final static String MOVE_ACTION = "moure";

	private final static String PAGE_DELETE_ACTION = "borrarPagina";

	private final static String DELETE_ACTION = "borrar";

	private final static String EXIT_ACTION = "finalitzar";

	private final static String CANCEL_ACTION = "cancelar";

	private final static String COPY_LIBS_ACTION = "copyLibs";

	private final static String USER_DIRECTORY = "DTI_scanner";

	private boolean bEndedApplet = false;

	private boolean bInstallLibs = false;

	protected File localPath = null;

	protected File file = null;

	protected Logger log = null;

	protected String pAction = null;

	protected String pPage = null;

	protected String pPosition = null;

	protected String pFileName = null;

	protected String pFilePath = null;

	protected String pExtention = null;

	protected String pUrlUpload = null;

	protected String pAssentament = null;

	// Tipo de pixel 0-8
	protected String pPixelType = null;

	// Tipo de compresión 0-12
	protected String pCompression = null;

	// Resolución en X de la imagen
	protected String pXResolution = null;

	// Resolución en Y de la imagen
	protected String pYResolution = null;

	// Tipo de Imagen
	protected String pImageType = null;

	// Escaneo desde el Duplex o desde el ADF
	protected String pDuplexEnabled = null;
	
	// Numero de parámetros con la ruta de las librerías de scanner
	protected String pLibsToCopyCount = null;
	
	protected String[] pLibsToCopy = null;

	// Mensaje a mostrar cuando se han instalado las libs
	protected String pMsgWhenLibsWereCopied = null;
	
	// Codigo para indicar el tipo de respuesta de la llamada
	// a la funcion de recogida del file path.
	public String retReqCode = null;

	// Descripcion que indica el resultado de llamar
	// a la funcion de recogida del file path.
	public String retErrorDesc = null;

	// Ruta completa del fichero tal y como lo ha escaneado.
	public String retFilePath = null;
	
	/**
	 * En caso de no encontrar el parametro de configuracion 'filePath' el fichero
	 * de traza se ubicara en el home del usuario logado.
	 */
	private void createLocalPath() {
		
		// Inicio Comparacion de ruta: Parametro o Home de usuario.
		
		String filePathParam = getParameter("filePath");

		String directory = "";

		if (filePathParam == null || filePathParam.trim().equals("")) {
			directory = System.getProperty("user.home");
			if (directory.endsWith(File.separator)) {
				directory = directory.concat(USER_DIRECTORY).concat(
						File.separator);
			} else {
				directory = directory.concat(File.separator).concat(
						USER_DIRECTORY).concat(File.separator);
			}
		} else {
			directory = filePathParam;
		}

		// Fin Comparacion de ruta: Parametro o Home de usuario.

		try {
			localPath = new File(directory);
			localPath.mkdir();
		} catch (Exception e) {
			log = Logger.getLogger(Logger.DEBUG_PRIORITY, localPath + File.separator + "scan_app.log");
		}
		
		log = Logger.getLogger(Logger.DEBUG_PRIORITY, localPath + File.separator + "scan_app.log");
		log.info("Scanner - Constructor: Directori local de treball: "+ localPath.getAbsolutePath());
	}

	/*
	 * Devuelve informacion del applet.
	 */
	@Override
	public String getAppletInfo() {
		return "Applet Scanner by Example Vendor";
	}

	/*
	 * Método que recoge el valor de los parámetros del applet.
	 */
	@Override
	public void init() {
		
		createLocalPath();
		
		log.info("Scanner - init: inci");

		pAction = getParameter("accio");

		pPage = getParameter("pagina");

		pPosition = getParameter("posicio");

		pFileName = getParameter("nomFitxer");

		pFilePath = getParameter("filePath");

		pExtention = getParameter("extensioFitxer");

		pUrlUpload = getParameter("urlUpload");

		pAssentament = getParameter("assentament");

		pPixelType = getParameter("pixelType");

		pCompression = getParameter("compression");

		pXResolution = getParameter("XResolution");

		pYResolution = getParameter("YResolution");

		pImageType = getParameter("imageType");

		pDuplexEnabled = getParameter("duplexEnabled");
		
		pLibsToCopyCount = getParameter("libsToCopyCount");
		
		pMsgWhenLibsWereCopied = getParameter("msgWhenLibsWereCopied");
	}

	@Override
	public void start() {
		
		log.info("Scanner - start: inici");
		boolean driverFound = true;
		bEndedApplet = false;
		retReqCode = null;
		
		try {
			
			/**
			 * Nomes es valida el parametre UrlUpload, si estem en l'accio de
			 * grabar al servidor. En el resto d'accions aquest parametre no es
			 * informat
			 */

			/**
			 * En cas de no trobar cap parametre per a l'applet ...
			 * Se llança una excepcio
			 */
			validateParameters();

			/**
			 * En funcio del parametre 'accio': COPY_LIBS_ACTION copia les
			 * llibreries al directori de l'entorn Java; SAVE_ACTION envia el
			 * fitxer a 'urlUpload' amb les propietats 'assentament',
			 * 'nomFitxer' i 'extFitxer'; la resta d'accions treballen sobre el
			 * fitxer local amb l'escàner.
			 */
			if (!pAction.equals(COPY_LIBS_ACTION)) {
				ScanParameters scanParameters = new ScanParameters(Integer
						.parseInt(pPixelType), Integer.parseInt(pCompression),
						Integer.parseInt(pXResolution), Integer
								.parseInt(pYResolution), Integer
								.parseInt(pImageType), "true"
								.equalsIgnoreCase(pDuplexEnabled));

				ScannerSnow scannerSnow = new ScannerSnow(localPath
						.getAbsolutePath(), log);

				log.debug("Scanner - " + this.getClass()+ ": Accio a realitzar: [" + pAction + "]");

				// Prevencio per si el DESADOR envia el fitxer amb les
				// extensions pertinents.
				if (pFileName.endsWith("." + pExtention)) {
					file = new File(localPath, pFileName);
				} else {
					file = new File(localPath, pFileName.concat(".").concat(pExtention));
				}

				if (pAction.equals(NEW_ACTION)) {
					showStatus("sol.licitant interacció amb l'escanner per a un nou escaneig");
					file.delete();
					scannerSnow.addDocument(file.getAbsolutePath(),	scanParameters);
					retReqCode = "appletOK";
					retErrorDesc = "Nou Document escanejat.";
				} else if (pAction.equals(SAVE_ACTION)) {
					showStatus("enviant el fitxer generat al servidor");
					String result = saveFile();
					if (!result.startsWith("ERROR")) {
						file.delete();
						retReqCode = "appletFI";
						retErrorDesc = "Fitxer emmagatzemat al servidor.";
					} else {
						retReqCode = "appletError";
						retErrorDesc = result;
					}
				} else if (pAction.equals(PAGE_ADD_ACTION)) {
					showStatus("afegint una pàgina al document tiff");
					scannerSnow.addPage(file.getAbsolutePath(), Integer
							.parseInt(pPage), scanParameters);
					int pagina = Integer.parseInt(pPage) + 1;
					retReqCode = "appletOK";
					retErrorDesc = "Afegida la pagina " + pagina + " al document.";
				} else if (pAction.equals(MOVE_ACTION)) {
					showStatus("Movent una pàgina dins del document tiff");
					scannerSnow.moveTo(file.getAbsolutePath(), Integer
							.parseInt(pPage), Integer.parseInt(pPosition),
							Integer.parseInt(pImageType));
					retReqCode = "appletOK";
				} else if (pAction.equals(PAGE_DELETE_ACTION)) {
					showStatus("eliminant una pàgina del document tiff");
					scannerSnow.deletePage(file.getAbsolutePath(), Integer
							.parseInt(pPage), Integer.parseInt(pImageType));
					int pagina = Integer.parseInt(pPage) + 1;
					retReqCode = "appletOK";
					retErrorDesc = "Eliminada la pagina " + pagina + " al document.";
				} else if (pAction.equals(DELETE_ACTION)) {
					showStatus("Borrant l.arxiu generat dins del sistema de fitxers");
					file.delete();
					scannerSnow.checkScan(scanParameters);
					retReqCode = "appletOK";
					retErrorDesc = "Borrat el fitxer " + file.getName()+ " del sistema de fitxers local.";
				} else if (pAction.equals(EXIT_ACTION)) {
					showStatus("Borrant l.arxiu generat dins del sistema de fitxers");
					file.delete();
					scannerSnow.checkScan(scanParameters);
					retReqCode = "appletFI";
					retErrorDesc = "Finalitzant l Applet.";
				} else if (pAction.equals(CANCEL_ACTION)) {
					showStatus("Borrant l.arxiu generat dins del sistema de fitxers i cancel.lan la operacio");
					file.delete();
					retReqCode = "appletCancel";
					retErrorDesc = "Finalitzant l Applet.";
				} else {
					// Accio no reconeguda.
					retReqCode = "appletError";
					retFilePath = "null";
					retErrorDesc = "Accio ["+ pAction+ "] no valida al APPLET";
					bEndedApplet = true;
				}
				log.info("Scanner " + this.getClass()+ ": finalitzades les operacions");

				Vector error = scannerSnow.getError();
				String errorDesc = "";
				boolean correct = true;
				final String CANCEL_ERROR = "Failed to select DS (CANCEL, SUCCESS)";
				final String NO_DRIVER = "Source is null, no Driver";
				for (int i = 0; i < error.size(); i++) {
					errorDesc += (String) error.get(i) + "#";
					if (((String) error.get(i)).equals(CANCEL_ERROR)) {
						correct = false;
						break;
					} else if (((String) error.get(i)).equals(NO_DRIVER)) {
						correct = false;
						driverFound = false;
						break;
					}
				}
				if ((error.size() > 0) && correct) {
					// Enviar el missatge als missatges de resposta i donar el
					// file a null.
					retReqCode = "appletError";
					retFilePath = "null";
					retErrorDesc = errorDesc;
				} else if (!driverFound) {
					// Enviar el missatge als missatges de resposta i donar el
					// file a null.
					retReqCode = "appletError";
					retFilePath = "null";
					retErrorDesc = "No hem localitzat els drivers de TWAIN";
				} else {
					String path = scannerSnow.getImage();
					if ( (path == null) || (path.equals("")) ) {
						// Si escanerSnow no informa la ruta del fitxer
						// utilitzem la del fitxer determinat abans.
						path = file.getAbsolutePath();
					}
					retFilePath = path;
					//El missatge final no pot ser nul
					//set error description to default message.
					if(retErrorDesc==null){
						retErrorDesc = "Acció realitzada correctament.";
					}
					log.info("Fitxer de sortida"+ retFilePath);
				}
			} else {
				copyLibs();
			}

			bEndedApplet = true;

		} catch (Throwable e) {
			log.error("Scanner - start: Error: " + e.getMessage());
			e.printStackTrace();
			try {
				retReqCode = "appletError";
				retFilePath = "null";
				retErrorDesc = e.getMessage();
				bEndedApplet = true;
			} catch (Exception ex) {
				log.error("Scanner - start: No es pot direccionar a la pàgina d'error: "+ ex.getMessage());
			}
		}
	}

	/**
	 * Método que valida los parámetros utilizados.
	 */
	private void validateParameters() throws Exception {

		// Valida parametro " accio ".

		if (pAction == null || pAction.equals("")) {
			throw new Exception("Parametre accio esta buit");
		} else {
			log.debug("Scanner - validaParametres: Paràmetre 'accio': "+ pAction);
			if (pAction.equals(COPY_LIBS_ACTION)) {
				String libsToCopyCount = getParameter("libsToCopyCount");
				int countLibs = 0;
				try {
					countLibs = Integer.parseInt(libsToCopyCount);
					pLibsToCopy = new String[countLibs];
				} catch (NumberFormatException ex) {
					throw new Exception("Parametre 'libsToCopyCount' no és numèric");
				}
				for (int i = 0; i < countLibs; i++) {
					pLibsToCopy[i] = getParameter("lib" + (i+1)); 
				}
			}
			// Valors per defecte dels paràmetres d'escaneig, per a totes les accions.
			{
				int tipus = -1;
				try {
					tipus = Integer.parseInt(pPixelType);
					if ((tipus < 0) || (tipus > 8)) {
						tipus = 0;
					}
					pPixelType = String.valueOf(tipus);
				} catch (NumberFormatException ex) {
					pPixelType = "0";
				}

				int dpiX = -1;
				int dpiY = -1;
				try {
					dpiX = Integer.parseInt(pXResolution);
					dpiY = Integer.parseInt(pYResolution);
					if ((dpiX < 0) || (dpiY < 0)) {
						dpiX = 350;
						dpiY = 350;
					}
					pXResolution = String.valueOf(dpiX);
					pYResolution = String.valueOf(dpiY);
				} catch (NumberFormatException ex) {
					pXResolution = "350";
					pYResolution = "350";
				}

				int compresion = -1;
				try {
					compresion = Integer.parseInt(pCompression);
					if ((compresion < 0) || (compresion > 12)) {
						compresion = 5;
					}
					pCompression = String.valueOf(compresion);
				} catch (NumberFormatException ex) {
					pCompression = "5";
				}

				int tipoImagen = -1;
				try {
					tipoImagen = Integer.parseInt(pImageType);
					if ((tipoImagen < 0) || (tipoImagen > 87)) {
						tipoImagen = 10;
					}
					pImageType = String.valueOf(tipoImagen);
				} catch (NumberFormatException ex) {
					pImageType = "10";
				}

			}
			if (pAction.equals(SAVE_ACTION)) {

				// Valida parametre urlUpLoad

				if (pUrlUpload == null || pUrlUpload.equals("")) {
					throw new Exception("Parametre urlUpload esta buit");
				} else {
					log	.debug("Scanner - validaParametres: Paràmetre 'urlUpload': "+ pUrlUpload);
				}

			} else if (!pAction.equals(COPY_LIBS_ACTION)) {

				// Valida parametre pagina

				if (pPage == null || pPage.equals("")) {
					throw new Exception("Parametre pagina esta buit");
				} else {
					log.debug("Scanner - validaParametres: Paràmetre 'pagina': "+ pPage);
				}

				// Valida parametre posicio

				if (pPosition == null || pPosition.equals("")) {
					throw new Exception("Parametre posicio esta buit");
				} else {
					log.debug("Scanner - validaParametres: Paràmetre 'posicio': "+ pPosition);
				}

				// Valida parametre extensioFitxer

				if (pExtention == null || pExtention.equals("")) {
					throw new Exception("Parametre extensioFitxer esta buit");
				} else {
					log.debug("Scanner - validaParametres: Paràmetre 'extensioFitxer': "+ pExtention);
				}

				// Valida parametre nomFitxer

				if (pFileName == null || pFileName.equals("")) {
					throw new Exception("Parametre nomFitxer esta buit");
				} else {
					log.debug("Scanner - validaParametres: Paràmetre 'nomFitxer': "+ pFileName);
				}
			}
		}
	}

	public boolean isFinished() {
		log.debug("Solicitud de FI " + bEndedApplet);
		return bEndedApplet;
	}

	public String saveFile() {

		log.info("Scanner - saveFile: inici");

		ObjectInputStream objReturn = null;
		DataOutputStream outStreamData = null;
		FileInputStream fIn = null;
		String sReturn = "";
		try {
			int bufferSize = 2048;

			byte[] buffer = new byte[bufferSize];

			int br = 0;

			// Si no obtenim el nom per al fitxer - NO PREPARAR LA
			// PERSISTENCIA DEL FITXER.
			if (!pFileName.equals("")) {

				// Obtenim el nom per al fitxer

				String sFilePath = file.getName();

				log.debug("Scanner - saveFile: el fitxer a salvar és [" + sFilePath + "]");

				// Obrim la connexio a l'adreça.

				log.debug("Scanner - saveFile: Obrint connexio amb [" + pUrlUpload + "]");

				URL url = new URL(pUrlUpload);
				URLConnection conn = url.openConnection();
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);

				// Defineix que el contingut es una imatge

				conn.setRequestProperty("Content-Type", "image/tif");

				conn.setDoInput(true);
				conn.setDoOutput(true);

				// Definim las propietats de la connexio.

				conn.setRequestProperty("assentament", pAssentament);
				conn.setRequestProperty("nomFitxer", pFileName);
				conn.setRequestProperty("extFitxer", pExtention);

				// Realitzem la connexio

				conn.connect();

				// Obtenim l'output stream per a la connexio.

				outStreamData = new DataOutputStream(conn.getOutputStream());

				// Obtenim l'input stream del fitxer.

				fIn = new FileInputStream(new File(localPath, sFilePath));

				// Obtenim les dades desde el fitxer i les escribim en el
				// servidor.

				for (br = fIn.read(buffer); br >= 0; br = fIn.read(buffer)) {
					outStreamData.write(buffer, 0, br);
					outStreamData.flush();
				}

				log.info("Scanner - saveFile: comença la recuperacio de dades del Servlet");

				// Desde el Servlet obté amb la finalitat de saber com ha anat
				// la adquisicio del flux.

				if (conn.getContentLength() < 0 || conn.getContentLength() > 1) {
					objReturn = new ObjectInputStream(conn.getInputStream());
					sReturn = objReturn.readUTF();
				}
			}

		} catch (Exception e) {

			log.error("Scanner - saveFile: Error " + e.getMessage());
			e.printStackTrace();
			sReturn = "ERROR: " + e.getMessage();

		} finally {

			// Tanquem les conexions i el Stream

			log.info("Scanner - saveFile: Es tanca el fitxer i el servlet");
			try {
				if (fIn != null)
					fIn.close();
			} catch (IOException e) {
				log.info("Scanner - saveFile: no estava obert el FileInputStream");
			}
			try {
				if (outStreamData != null)
					outStreamData.close();
			} catch (IOException e) {
				log.info("Scanner - saveFile: no estava obert DataOutputStream");
			}
			try {
				if (objReturn != null)
					objReturn.close();
			} catch (IOException e) {
				log.info("Scanner - saveFile: no estava obert ObjectInputStream");
			}
		}

		return sReturn;
	}

	protected void deleteDocument(String fileName) {
		log.info("Scanner - deleteDocument: Es borra l'arxiu " + fileName);
		try {
			File deleteFile = new File(localPath, fileName);
			deleteFile.delete();
		} catch (Exception e) {
			log.warn("Scanner - deleteDocument: No s'ha pogut borrar l'arxiu " + fileName
			+ " del directori " + localPath.getAbsolutePath());
		}
	}
	
    protected void copyLibs() throws Exception{
    	
    	String[] files = pLibsToCopy;
    	String javaHome  = System.getProperty("java.home");
    	
    	URL codeBase = getCodeBase();
    	File extDir = new File(javaHome+"\\lib\\ext\\");
    	
    	for (int i=0 ; i<Integer.parseInt(pLibsToCopyCount) ; i++) {
			if (files[i] == null) break;
			String localFileName = javaHome+"\\lib\\ext\\"+files[i];
			if (!isInsideDirectory(extDir, new File(localFileName))) {
				throw new Exception("Llibreria fora del directori d'extensions: " + files[i]);
			}
			installFile(this,  new URL(codeBase, files[i]),  localFileName );
    	}
    	
    	if (bInstallLibs){
	    	JSObject window = JSObject.getWindow(this);
	    	window.eval("javascript:alert('"+pMsgWhenLibsWereCopied+"')");
    	}
    }
    
    private static boolean isInsideDirectory(File dir, File f) throws IOException {
    	String base = dir.getCanonicalPath();
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	return f.getCanonicalPath().startsWith(base);
    }
    
    protected void installFile(Applet app, URL remoteFile, String localFileName) {
      File localFile = new File(localFileName);
      if (!localFile.exists()) {
        InputStream instream = null;
        FileOutputStream outstream = null;
        try {
          // create localFile
          System.out.println("installing file "+localFileName);
          localFile.getParentFile().mkdirs();
          URLConnection urlc = remoteFile.openConnection();
          instream = urlc.getInputStream();
          outstream = new FileOutputStream(localFile);
          byte[] buffer = new byte[8192];
          // copy bytes
          int count;
          BufferedInputStream binstream = new BufferedInputStream(instream, buffer.length);
          BufferedOutputStream boutstream = new BufferedOutputStream(outstream, buffer.length);
          int size = 0;
          while ((count = binstream.read(buffer, 0, buffer.length)) != -1) {
            boutstream.write(buffer, 0, count);
            size += count;
          }
          app.showStatus("" + size + " bytes copied ...");
          // close bytes streams
          binstream.close();
          boutstream.close();
          bInstallLibs = true;
        }
        catch (Exception e) {
          e.printStackTrace();
          app.showStatus(e.toString());
          // a partial copy is removed, so the next run installs it again
          try {
            if (instream != null) instream.close();
            if (outstream != null) outstream.close();
          } catch (IOException ex) {
          }
          localFile.delete();
        }
       
      }
      else {
        System.out.println("file "+localFileName+" already exists");
      }
    }
	/*
	 * Método que se ejecutará al detener el applet.
	 */
	@Override
	public void stop() {
		log.info("Scanner - stop: inici");
	}

	/*
	 * Método que será llamado al destruir el applet.
	 */
	@Override
	public void destroy() {
		log.info("Scanner - destroy: inici");
	}
}

package cat.gencat.util.scanner;

import SK.almevik.twain.TwainException;
import SK.almevik.twain.TwainImage;
import SK.almevik.twain.TwainLicense;
import SK.almevik.twain.TwainManager;
import SK.almevik.twain.TwainSource;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import snow.Snowbnd;

/**
 * Each edit builds a new TIFF in the auxiliary file and then copies it over the target. The shared
 * fields mean one instance should serve one operation at a time.
 */
public class ScannerSnow {
	public static final String AUX_FILE_NAME = "imageAux.tif";
	public static final String FILE_NAME = "image_DATE.tif";

	Vector vException = new Vector();
	protected String m_localPath = null;
	protected String m_imageAux = null;
	protected String m_image = null;
	protected Logger m_log = null;


	public ScannerSnow() {

	}


	/**
	 * imageFile is used as a directory. If it starts with a filesystem root, a separator is
	 * appended, e.g. "C:\scan" gives the auxiliary file "C:\scan\imageAux.tif". Otherwise the base
	 * path is "" and both files resolve against the working directory.
	 */
	public ScannerSnow(String imageFile, Logger log) {

		m_log = log;
		if (imageFile == null) {
			m_localPath = System.getProperty("user.home");
		}
		else {
			m_localPath = imageFile;
		}

		File[] roots = File.listRoots();
		boolean path = false;
		for (int i = 0; i < roots.length; i++) {
			String temp = roots[i].getAbsolutePath();
			if (m_localPath.startsWith(temp)) {
				path = true;
				break;
			}
		}

		if (path == false) {
			m_localPath = "";
			m_imageAux = AUX_FILE_NAME;
		}
		else {
			m_localPath = m_localPath.concat(File.separator);
			m_imageAux = m_localPath.concat(AUX_FILE_NAME);
		}
	}

	public int getListTwain() throws TwainException {

		m_log.debug("ScannerSnow - getListTwain: inici");

		int totScanners = 0;

		new TwainLicense(cat.gencat.util.scanner.ScannerSnow.class);
		TwainSource[] sources = TwainManager.listSources();
		totScanners = sources.length;
		m_log.debug("ScannerSnow - getListTwain: N\u00famero total de drivers: " + totScanners);

		return totScanners;
	}


	public TwainSource getScan(ScanParameters scanParametres) throws TwainException {

		m_log.debug("getScan - inicio linea 82.");

		TwainSource source = null;

		new TwainLicense(cat.gencat.util.scanner.ScannerSnow.class);
		m_log.debug("getScan - inicio linea 85.");
		boolean condition = TwainManager.isAvailable();
		m_log.debug("getScan - inicio linea 87: ."+condition);
		int state = TwainManager.getState();

		m_log.debug("getScan - inicio linea 89." + state);

		if (TwainManager.listSources().length == 0) {
			// No hi ha cap scanner disponible
			m_log.debug("ScannerSnow - " + this.getClass() +
						": No hi ha cap scanner disponible.");
			source = null;
		}
		else {
			m_log.debug("getScan - inicio linea 92.");
			// Cridar al selector de Scanners
			// En el cas de que es tingui un sol driver no s'obre
			if (TwainManager.listSources().length == 1) {
				source = TwainManager.getDefaultSource();
			} else {
				// Amb més d'un driver l'usuari el selecciona
				source = TwainManager.selectSource(null);
			}
			
			// The driver's own interface stays hidden, so the values set below are what the scan
			// uses.
			source.setVisible(false);
			source.setPixelType(scanParametres.getPixelType());
			source.setXResolution(scanParametres.getXResolution());
			source.setYResolution(scanParametres.getYResolution());
			source.setFeederEnabled(true);
			source.setAutoFeed(true);
			source.setDuplexEnabled(scanParametres.isDuplexEnabled());
			// In TWAIN a transfer count of -1 means the source may deliver every available sheet.
			source.setTransferCount(-1);
		}

		m_log.debug("getScan - inicio linea 106.");

		return source;
	}

	/**
	 * Metode que comprova si es pot accedir a un scanner
	 * @param scanParametres  Parametres de configuracio del scannner
	 */
	public void checkScan(ScanParameters scanParametres) {

		m_log.debug("ScannerSnow - checkScan: inici.");

		TwainSource source = null;
		try {
			source = getScan(scanParametres);
			if (source == null) {
				vException.add("Source is null, no Driver");
				m_log.debug("ScannerSnow - checkScan: Source is null, no Driver");
			}

		} catch (Throwable ex) {
			m_log.error("ScannerSnow - checkScan: Error en addDocument " + ex.getMessage());
			vException.add(ex.getMessage());
		} finally {
			// TwainManager is closed on every path, including when no source was found.
			try {
				TwainManager.close();
			} catch (TwainException tex) {
				m_log.error("ScannerSnow - checkScan: Error al tancar TwainManager: " + tex.getMessage());
			}
		}

	}

	protected int getTotalPages(String filename) {
		m_log.debug("ScannerSnow - getTotalPages: inici, arxiu: " + filename);

		int pagines = 0;
		int ret = 0;
		String dstFile = getAbsolutFilename(filename);
		Snowbnd snow = new Snowbnd();

		// Es compten les pàgines carregant-les una a una fins que falla la càrrega
		while (ret >= 0) {
			// Pages are 0-based. The first negative result ends the count, so a missing or
			// unreadable file gives 0.
			ret = snow.IMG_decompress_bitmap(dstFile, pagines);
			m_log.debug("ScannerSnow - getTotalPages: resultat: " + ret);
			if (ret >= 0)
				pagines++;
		}

		m_log.debug("ScannerSnow - getTotalPages: Nombre total de paginas recuperades: " + pagines);
		return pagines;
	}

	protected ArrayList addToBufferedImages(TwainSource twainSource,
											ArrayList aImage) throws Throwable {
		m_log.debug("ScannerSnow - addToBufferedImages: inici.");

		try {
			m_log.debug("ScannerSnow - addToBufferedImages: Insercio de la imatge " + aImage.size());
			
			boolean cancelScan = false;
			
			Image image = Toolkit.getDefaultToolkit().createImage(new TwainImage(twainSource));
			if (image == null) {
				m_log.debug("ScannerSnow - addToBufferedImages: No s ha recuperat la imatge o es nula.");
				twainSource = null;
			}
			
			// MediaTacker es una clase que permite controlar el estado de una imagen
			MediaTracker mtracker = new MediaTracker(new Frame());
			mtracker.addImage(image, 0);
			//Esperem que les imatges es carreguin
			try {
				// This blocks until the image has fully loaded or failed, so isErrorID below
				// reflects the final state.
				mtracker.waitForAll();
			}
			catch (InterruptedException ex) {
				vException.add("ScannerSnow - addToBufferedImages: Imatge no llegida " +
							   ex.getMessage());
			}
			//Si ocurreix algun problema
			if (mtracker.isErrorID(0)) {
				// A failed image is left out of the list, and the scan continues with the next
				// one.
				cancelScan = true;
				m_log.debug("ScannerSnow - addToBufferedImages: S ha cancelat l escaneig de la imatge.");
			}

			mtracker.removeImage(image);
			if (cancelScan == false) {
				aImage.add(image);
				m_log.debug(
						"ScannerSnow - addToBufferedImages: Despres de la Insercio de la imatge " +
						aImage.size());
			}
		}
		catch (Throwable ex) {
			m_log.error("ScannerSnow - addToBufferedImages: Error " +
						ex.getMessage());
			vException.add(ex.getMessage());
		}
		return aImage;
	}

	protected void saveTIFF(ArrayList aImat, String newFilename,
							int tipoSalvado) throws java.io.IOException {
		m_log.debug("ScannerSnow - saveTIFF: inici.");

		m_log.debug("ScannerSnow - saveTIFF: Salvar les imatges " + aImat.size());
		// An empty list returns without creating or touching the file.
		if (aImat.size() < 1)
			return;

		try {
			Snowbnd snow = new Snowbnd();
			int iRes = 0;

			for (int i = 0; i < aImat.size(); i++) {
				Image imatge = (Image) aImat.get(i);
				Frame chivato = new Frame();
				imatge.getWidth(chivato);
				iRes = snow.IMG_decompress_bitmap(imatge, 1);

				// Saved pages are always marked 300 dpi, whatever resolution the scan used.
				snow.setXdpi(300);
				snow.setYdpi(300);
				iRes = snow.IMG_save_bitmap(newFilename, tipoSalvado);
				// The first failed save stops the loop, so later images in the list are not
				// written.
				if (iRes < 0) {
					m_log.error("ScannerSnow - saveTIFF: No s ha pogut guardar la imatge: " +
								iRes);
					vException.add("Error al salvar el fichero");
					break;
				}
			}
			if (iRes >= 0) {
				m_log.debug(
						"ScannerSnow - saveTIFF: S ha salvat el fitxer correctamente " +
						newFilename);
			}
		}
		catch (Throwable tex) {
			m_log.error("ScannerSnow - saveTIFF: Error: " + tex.getMessage());
			vException.add(tex.getMessage());
		}
	}


	/**
	 * metodo que añade imagenes a un tiff
	 * @param origenFileName nombre del tiff o vacia si hay que crear un nuevo tiff
	 */
	public void addDocument(String origenFileName,
							ScanParameters scanParametres) throws Throwable {
		m_log.debug("ScannerSnow - addDocument: inici");

		TwainSource source = null;
		m_image = getAbsolutFilename(origenFileName);
		try {
			m_log.debug("Entra en addDocumento");
			ArrayList imageRep = new ArrayList();
			source = getScan(scanParametres);
			m_log.debug("getScan - inicio linea 257 twainsource:"+ source );
			if (source == null) {
				m_log.debug("ScannerSnow - addDocument: source es nul, no driver");
				vException.add("Source is null, no Driver");
				return;
			}

			m_log.debug("ScannerSnow - addDocument: es comen\u00e7en a carregar les imatges");
			// The body always runs at least once. Each image is saved to m_image straight away and
			// the list is cleared, so at most one scanned image is held at a time.
			do{
				imageRep = addToBufferedImages(source, imageRep);
				saveTIFF(imageRep, m_image, scanParametres.getImageType());
				imageRep.clear();
			} while (source.hasMoreImages());

		} catch (Throwable ex) {
			m_log.error("ScannerSnow - addDocument: Error en addDocument " +
						ex.getMessage());
			vException.add(ex.getMessage());
		} finally {
			try {
				TwainManager.close();
			} catch (TwainException tex) {
				m_log.error("ScannerSnow - addDocument: Error al tancar TwainManager: " +
							tex.getMessage());
			}
		}

	}

	/**
	 * Metode que afegeix una imatge a una posició determinada
	 * @param nomFitxer nom de l'arxiu destí on s'ha d'afegir l'imatge
	 * @param pagina pàgina a la que s'ha d'afegir el document
	 * @param scanParametres paràmetres de l'scanner
	 */
	public void addPage(String nomFitxer, int pagina, ScanParameters
						scanParametres) {
		m_image = getAbsolutFilename(nomFitxer);
		m_log.debug("ScannerSnow - addPage: inici. Fitxer a modificar [" +
					m_image + "]");
		TwainSource source = null;
		try {
			ArrayList aImageRep = new ArrayList();
			source = getScan(scanParametres);
			if (source == null) {
				vException.add("Source is null, no Driver");
				return;
			}
			// Afegir TODAS las IMAGENES al ArrayList
			do{
				aImageRep = addToBufferedImages(source,
												aImageRep);
			} while (source.hasMoreImages());
			m_log.debug("ScannerSnow - addPage: Total imatges recuperades: " +
						aImageRep.size());
			int numPages = getTotalPages(m_image);
			// An auxiliary file left by an earlier failed edit is not appended to.
			new File(m_imageAux).delete();

			int ret = 0;
			boolean end = true;
			Snowbnd snow = new Snowbnd();
			// 1.- Cargar todo lo q no se añade
			// 2.- Añadir TODAS las imagenes seguidas
			// 3.- Cargar todo lo q es despues de la posicion escogida escogida
			for (int i = 0; i < numPages; i++) {
				// After a failed decompress or save, no further pages are copied.
				if (ret < 0 )
					break;
				// Appending at the end writes every existing page here and clears end, so the
				// third branch never writes them a second time.
				if ( (numPages-1) == pagina) {
					m_log.debug("Scanner - addPage: S afegeix al final del document");
					ret = snow.IMG_decompress_bitmap(m_image, i);
					snow.setXdpi(300);
					snow.setYdpi(300);
					// Guardamos las imagenes en un TIFF auxiliar
					if (ret >= 0)
						ret = snow.IMG_save_bitmap(m_imageAux, scanParametres.getImageType());
					end = false;
				}
				if (ret >= 0 && i == pagina) {
					m_log.debug("Scanner - addPage: S afegeix a la posici\u00f3: " +
								pagina);
					// Torna a formar el fitxer tiff afegint totes les imatges de
					// ArrayList seguides
					for (int j = 0; ret >= 0 && j < aImageRep.size(); j++) {
						Image irep = (Image) aImageRep.get(j);
						Frame ichivato = new Frame();
						irep.getWidth(ichivato);
						ret = snow.IMG_decompress_bitmap(irep, 1);
						snow.setXdpi(300);
						snow.setYdpi(300);
						// Guardamos las imagenes en un TIFF auxiliar
						if (ret >= 0)
							ret = snow.IMG_save_bitmap(m_imageAux, scanParametres.getImageType());

					} // end for j
				} // End if i==pagina
				// Before pagina, this copies page i. At pagina, it copies page i after the scanned
				// images, which pushes that page back.
				if (ret >= 0 && end) {
					m_log.debug("Scanner - addPage: S afegix a la posici\u00f3: " + i);
					ret = snow.IMG_decompress_bitmap(m_image, i);
					snow.setXdpi(300);
					snow.setYdpi(300);
					// Guardamos las imagenes en un TIFF auxiliar
					if (ret >= 0)
						ret = snow.IMG_save_bitmap(m_imageAux, scanParametres.getImageType());

				}
			}
			m_log.debug(
					"ScannerSnow - addPage: S inicia la copia del fitxer " +
					m_imageAux + " per " + m_image);
			// After a failed decompress or save the original is kept.
			if (ret < 0)
				vException.add("ScannerSnow - addPage: Error al guardar les imatges " + ret);
			else
				restoreOriginalFile();
		}
		catch (Throwable tex) {
			vException.add(tex.getMessage());
		}
		finally {
			try {
				TwainManager.close();
			} catch (TwainException tex) {
				m_log.error(
						"ScannerSnow - addPage: Error al tancar TwainManager: " +
						tex.getMessage());
			}
		}
	}

	/**
	 * Eliminar pagina
	 */
	public void deletePage(String nomFitxer, int pagina, int jaiFormat) {

		m_log.debug("ScannerSnow - deletePage: inici.");

		m_image = getAbsolutFilename(nomFitxer);

		try {
			int numPages = getTotalPages(m_image);
			// An auxiliary file left by an earlier failed edit is not appended to.
			new File(m_imageAux).delete();
			int ret = 0;
			Snowbnd snow = new Snowbnd();
			for (int i = 0; i < numPages; i++) {
				if (ret < 0 )
					break;
				if (i != pagina) {

					ret = snow.IMG_decompress_bitmap(m_image, i);
					if (ret >= 0)
						ret = snow.IMG_save_bitmap(m_imageAux, jaiFormat);
				}
				else
					m_log.debug("ScannerSnow - addPage: S ha eliminat la p\u00e0gina " + pagina);

			}
			m_log.debug("ScannerSnow - addPage: S inicia la copia del fitxer " +
						m_imageAux + " per " + m_image);
			// After a failed decompress or save the original is kept.
			if (ret < 0)
				vException.add("ScannerSnow - deletePage: Error al guardar les imatges " + ret);
			else
				restoreOriginalFile();
		}
		catch (Throwable tex) {
			vException.add(tex.getMessage());
		}

	}

	///////////////////////////////////////////////////////////

	/**
	 * Metode que mou una imatge d'una posicio origen vers una posicio destini
	 */

	public void moveTo(String nomFitxer, int posOrigen, int posDesti,
					   int jaiFormat) {

		m_log.debug("ScannerSnow - moveTo: inici.");
		m_image = getAbsolutFilename(nomFitxer);
		try {
			// Carreguem totes les imatges de nomFitxer i es recuperen
			int ret = 0;
			Snowbnd snow = new Snowbnd();
			int numPages = getTotalPages(m_image);
			// An auxiliary file left by an earlier failed edit is not appended to.
			new File(m_imageAux).delete();
			// The page ends at index posDesti: moving back it goes before page posDesti, moving
			// on it goes after it, and a position past the last page puts it last.
			for (int i = 0; i < numPages; i++) {
				if (i == posDesti && posDesti <= posOrigen) {
					ret = snow.IMG_decompress_bitmap(m_image, posOrigen);
					if (ret >= 0)
						ret = snow.IMG_save_bitmap(m_imageAux, jaiFormat);
					m_log.debug("ScannerSnow - moveTo: S afegeix la imatge [" +
								posOrigen + "]");
				}
				if (ret >= 0 && i != posOrigen) {
					ret = snow.IMG_decompress_bitmap(m_image, i);
					if (ret >= 0)
						ret = snow.IMG_save_bitmap(m_imageAux, jaiFormat);
					m_log.debug("ScannerSnow - moveTo: Se a\u00f1ade aImage[" + i + "]");
				}
				if (ret >= 0 && i == Math.min(posDesti, numPages - 1) && posDesti > posOrigen) {
					ret = snow.IMG_decompress_bitmap(m_image, posOrigen);
					if (ret >= 0)
						ret = snow.IMG_save_bitmap(m_imageAux, jaiFormat);
					m_log.debug("ScannerSnow - moveTo: S afegeix la imatge [" +
								posOrigen + "]");
				}
				if (ret < 0) {
					vException.
							add("ScannerSnow - moveTo: Error al guardar les imatges " +
								ret);
					m_log.debug(
							"ScannerSnow - moveTo: Error al guardar les imatges" +
							ret);
					break;
				}
			}
			if (ret >= 0)
				restoreOriginalFile();
		}
		catch (Throwable tex) {
			vException.add(tex.getMessage());
		}
	}

	/**
	 * Metode que homogeneïtza les diferents modificacions de l'arxiu
	 */
	protected void restoreOriginalFile() {
		m_log.debug("ScannerSnow - restoreOriginalFile: inici.");

		FileOutputStream data = null;
		FileInputStream data2 = null;
		try {
			m_log.debug("ScannerSnow - restoreOriginalFile: Es copia el fitxer " +
						m_imageAux + " al " + m_image);
			// The input is opened before the output, so a missing auxiliary file leaves m_image
			// untouched and only records the error.
			data2 = new FileInputStream(m_imageAux);
			data = new FileOutputStream(m_image);

			//Copiem el fitxer d'origen al destí
			File fileTemp = new File(m_imageAux);
			// The buffer is sized to the whole file, so one read normally copies everything.
			int fileSize = (int) fileTemp.length();
			byte[] b = new byte[fileSize];
			int read;
			while ((read = data2.read(b, 0, fileSize)) > 0) {
				data.write(b, 0, read);
			}
			m_log.debug("ScannerSnow - restoreOriginalFile: S ha terminat de copiar el fitxer");

			// Esborrar el fitxer temporal
			data2.close();
			// The auxiliary file is removed, so the next edit starts with no pages left over from
			// this one.
			fileTemp.delete();

		}
		catch (FileNotFoundException ex1) {

			vException.add(ex1.getMessage());
			m_log.debug(m_imageAux + " no exite");
		}
		catch (IOException e) {
			vException.add(e.getMessage());
			m_log.debug(
					"ScannerSnow - restoreOriginalFile: Error escriptura/lectura dels fitxers TIFF");
		}
		finally {
			try {
				if (data2 != null)
					data2.close();
				if (data != null)
					data.close();
			} catch (IOException ex) {
			}
		}

	}

	/**
	 *  Devolver el nombre del fichero con ruta absoluta
	 */
	protected String getAbsolutFilename(String nomFitxer) {
		// A null or empty name falls back to FILE_NAME. A name not starting with a filesystem root
		// gets m_localPath in front, e.g. "a.tif" becomes "C:\scan\a.tif".
		String fitxer = "";
		if (nomFitxer != null && !nomFitxer.equals(""))
			fitxer = nomFitxer;
		else
			fitxer = FILE_NAME;

		File[] x = File.listRoots();
		boolean path = false;
		for (int i = 0; i < x.length; i++) {
			String temp = x[i].getAbsolutePath();
			if (fitxer.startsWith(temp)) {
				path = true;
				break;
			}
		}

		if (path == false) {
			fitxer = m_localPath + fitxer;
		}

		return fitxer;
	}

	/**
	 * Obtenir el error si se ha producido.
	 * @return Vector
	 */
	public Vector getError() {
		return vException;
	}

	/**
	 * Obtenir el nom del fitxer tiff amb tota la path.
	 * @return String
	 */
	public String getImage() {
		// Returns "" until one of the file operations has set m_image.
		if (m_image != null)
			return new String(m_image);
		return "";
	}

}

/*
 * Holds one set of scan settings (pixel type, compression, horizontal and vertical resolution,
 * image type and duplex flag) as mutable plain values that callers read and change through getters
 * and setters.
 */
package cat.gencat.util.scanner;

public class ScanParameters {
	private int pixelType;
	private int compression;			
	private int XResolution;
	private int YResolution;
	private int imageType;
	private boolean duplexEnabled;
	
	/**
	 * Package-private, so only classes in this package can create an instance; every value is
	 * stored as given, with no range checks.
	 */
	ScanParameters(int pixelType, int compression, int XResolution, int YResolution, int imageType, boolean duplexEnabled) {
		this.pixelType = pixelType;
		this.compression = compression;
		this.XResolution = XResolution;
		this.YResolution = YResolution;
		this.imageType = imageType;
		this.duplexEnabled = duplexEnabled;
	}
	public int getCompression() {
		return compression;
	}
	public void setCompression(int compression) {
		this.compression = compression;
	}
	public boolean isDuplexEnabled() {
		return duplexEnabled;
	}
	public void setDuplexEnabled(boolean duplexEnabled) {
		this.duplexEnabled = duplexEnabled;
	}
	public int getImageType() {
		return imageType;
	}
	public void setImageType(int imageType) {
		this.imageType = imageType;
	}
	public int getPixelType() {
		return pixelType;
	}
	public void setPixelType(int pixelType) {
		this.pixelType = pixelType;
	}
	public int getXResolution() {
		return XResolution;
	}
	/**
	 * Horizontal and vertical resolution are kept separately, so setting one leaves the other
	 * unchanged.
	 */
	public void setXResolution(int resolution) {
		XResolution = resolution;
	}
	public int getYResolution() {
		return YResolution;
	}
	public void setYResolution(int resolution) {
		YResolution = resolution;
	}
}

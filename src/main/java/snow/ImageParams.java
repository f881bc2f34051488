package snow;

/**
 * Tag values of the TIFF page being decoded, as readIfdTags finds them; offsets and counts stay
 * as stored in the file.
 */
class ImageParams
{

	ImageParams()
	{
	}

	int width;
	int height;
	int bitsPerSample;
	int samplesPerPixel;
	int compression;
	int photometric;
	int fillOrder;
	int planarConfig;
	int predictor;
	int rowsPerStrip;
	int rowBytes;
	int stripOffset;
	int stripByteCount;
	int stripSize;
	int tileIndex;
	int orientation;
	int colorMap;
	int grayResponseCurve;
	int grayResponseUnit;
	int xResolution;
	int yResolution;
	int jpegInterchangeFormat;
	int jpegQTables;
	int jpegDcTables;
	int jpegAcTables;
	int jpegYcbDecimate;
}

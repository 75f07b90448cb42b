/*
 * Reads a card deck stored as a zip archive and serves its images and colors. The constructor
 * opens the archive and parses manifest.xml with SAX, passing the object itself as the content
 * handler. startElement records which archive entries hold the joker, suit and picture images,
 * reading only each image's size from its header. It also records gradient color stops and
 * credits. The archive is closed when parsing ends, so each later getter reopens the file through
 * loadBitmap and scales the decoded image to the size asked for.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CardDataFile extends CardDataResources implements ContentHandler {
	
	/**
	 * One gradient stop parsed from text of the form "hex[,position]"; for example "FFFF0000,0.5"
	 * gives color 0xFFFF0000 at position 0.5.
	 */
	private static class SubstrateColor implements Comparable<SubstrateColor> {
		final int mColor;
		final float mPosition;
		
		SubstrateColor(String data) {
			// A null string keeps the default color at position 0.
			int color = DEFAULT_SUBSTRATE_COLOR;
			float pos = 0.0f;
			if(data != null) {
				int comma = data.indexOf(',');
				String color_text;
				if(comma >= 0) {
					color_text = data.substring(0, comma);
					try {
						// An unparsable position leaves the stop at 0 after the error is printed.
						pos = Float.parseFloat(data.substring(comma + 1));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
				}
				else
					color_text = data;
		
				// parse the hexadecimal color value
				color = 0;
				// Every character shifts the value by 4 bits, so a non-hex character still adds a
				// zero nibble, and digits beyond the eighth push the first ones out.
				for(int i = 0; i < color_text.length(); i++) {
					char ch = color_text.charAt(i);
					color <<= 4;
					if(ch >= '0' && ch <= '9')
						color |= (ch - '0');
					else if(ch >= 'a' && ch <= 'f')
						color |= (ch - 'a' + 10);
					else if(ch >= 'A' && ch <= 'F')
						color |= (ch - 'A' + 10);
				}
				
				// A value whose RGB bits are all zero, such as "0" or "000000", becomes opaque
				// black 0xFF000000; other values keep their alpha digits as written, so a
				// six-digit value has alpha 0.
				if((color & 0xFFFFFF) == 0)
					color |= 0xFF000000;				
			}
			
			mColor = color;
			mPosition = pos;
		}

		@Override
		public int compareTo(SubstrateColor another) {
			// Orders by position at a precision of one thousandth: 0.5 against 0.2 gives 300,
			// while a difference of 0.0004 counts as equal.
			return (int)((mPosition - another.mPosition) * 1000f);
		}
	}

	/**
	 * An archive entry name with its pixel size, read with inJustDecodeBounds so no pixels are
	 * decoded; it throws if the entry is missing or the size is not positive, and every caller
	 * catches that and skips the image.
	 */
	private static class ResourceImage implements Comparable<ResourceImage> {
		final String mFilename;
		final int mWidth;
		final int mHeight;
		
		ResourceImage(ZipFile zip_file, String filename) throws Exception {
			mFilename = filename;
			ZipEntry entry = zip_file.getEntry(filename);
			if(entry == null)
				throw new CardDataException("File not found");
			InputStream stream = zip_file.getInputStream(entry);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream, null, opts);
			mWidth = opts.outWidth; 
			mHeight = opts.outHeight;
			if((opts.outWidth <= 0)||(opts.outHeight <= 0))
				throw new CardDataException("Invalid bitmap");
		}

		@Override
		public int compareTo(ResourceImage another) {
			// Sorts by height, then by width: 20x30 comes before 40x30, which comes before 10x40.
			return (mHeight == another.mHeight) ? mWidth - another.mWidth : mHeight - another.mHeight;
		}
	}
	
	/**
	 * The position of a tag is the suit index used by mSuitFile, mPictureFile and the suit
	 * parameters of the getters.
	 */
	private final static String[] SUIT_TAGS = new String[] {"spades", "clubs", "diamonds", "hearts"};

	/**
	 * Ace is index 0 and king is index 12; these are the value indexes of mPictureFile and
	 * getPicture.
	 */
	private final static String[] VALUE_TAGS = new String[] {"ace", "two", "three", "four", "five",
		"six", "seven", "eight", "nine", "ten", "jack", "queen", "king"};
	
	
	private final static String MANIFEST_FILE = "manifest.xml";
	
	private final static int SUIT_COUNT = 4;
	private final static int VALUE_COUNT = 13;
	
	private final static String
		TAG_DESK = "desk",
		TAG_AUTHOR = "author",
		TAG_EMAIL = "email",
		TAG_HOMEPAGE = "home",
		TAG_TITLE = "title",
		TAG_JOKER = "joker",
		TAG_SUBSTRATE = "substrate",
		TAG_MARK = "mark",
		TAG_SUIT = "suit",
		
		TAG_SPADES = SUIT_TAGS[0],
		TAG_CLUBS = SUIT_TAGS[1],
		TAG_DIAMONDS = SUIT_TAGS[2],
		TAG_HEARTS = SUIT_TAGS[3],
		
		TAG_ACE = VALUE_TAGS[0],
		TAG_TWO = VALUE_TAGS[1],
		TAG_THREE = VALUE_TAGS[2],
		TAG_FOUR = VALUE_TAGS[3],
		TAG_FIVE = VALUE_TAGS[4],
		TAG_SIX = VALUE_TAGS[5],
		TAG_SEVEN = VALUE_TAGS[6],
		TAG_EIGHT = VALUE_TAGS[7],
		TAG_NINE = VALUE_TAGS[8],
		TAG_TEN = VALUE_TAGS[9],
		TAG_JACK = VALUE_TAGS[10],
		TAG_QUEEN = VALUE_TAGS[11],
		TAG_KING = VALUE_TAGS[12];
	
	/**
	 * Set from the attributes of the desk element; each stays null if its attribute is absent.
	 */
	private String mAuthor, mEmail, mHomePage, mTitle;
	
	private final Context mContext;
	private final File mFile;
	/**
	 * At most one picture per suit and value; an entry is null where the manifest names none or
	 * the image could not be read.
	 */
	private final ResourceImage[][] mPictureFile = new ResourceImage[SUIT_COUNT][VALUE_COUNT]; 
	/**
	 * For each suit, the readable suit images sorted smallest first; a row is null when none
	 * loaded.
	 */
	private final ResourceImage[][] mSuitFile = new ResourceImage[SUIT_COUNT][];
	
	private ResourceImage mJokerFile = null;
	
	/**
	 * Stops are kept in manifest order and are not sorted.
	 */
	private final Vector<SubstrateColor> mSubstrate = new Vector<SubstrateColor>();
	private final Vector<SubstrateColor> mMark = new Vector<SubstrateColor>();
	
	/**
	 * Non-null only while the constructor parses, because startElement reads image sizes through
	 * it.
	 */
	private ZipFile mZipFile;
	
	/**
	 * Throws if the archive cannot be opened, the manifest is missing or the XML is malformed; the
	 * finally block closes the archive on every path.
	 */
	public CardDataFile(Context context, File file) throws Exception {
		mContext = context;
		mFile = file;
		
		mZipFile = new ZipFile(mFile);
		try {
			ZipEntry manifest = mZipFile.getEntry(MANIFEST_FILE);
			if(manifest == null)
				throw new Exception(MANIFEST_FILE + " not found.");
			
			// Tags are matched by local name, which SAX gives only with namespace processing on
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xml_reader = parser.getXMLReader();
			// the manifest comes from an outside file: do not resolve external entities
			try {
				xml_reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xml_reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// SAX calls the handler synchronously inside parse, so every field is filled by the
			// time the constructor returns.
			xml_reader.setContentHandler(this);
			xml_reader.parse(new InputSource(mZipFile.getInputStream(manifest)));
		}
		finally {
			try {
				mZipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mZipFile = null;
		}
	}

	public Context getContext() {
		return mContext;
	}
	
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * The desk element carries the joker, the color lists and the credits, and an element named
	 * after a suit carries that suit's images. Element names are matched ignoring case, attribute
	 * names exactly, and any other element is ignored. Repeated desk elements add to the color
	 * lists and overwrite the credits.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		
		if (localName.equalsIgnoreCase(TAG_DESK)) {
			int index = atts.getIndex(TAG_JOKER);
			if (index >= 0) {
				try {
					// A failed image is only printed, which leaves the joker unchanged and lets
					// parsing go on.
					mJokerFile = new ResourceImage(mZipFile, atts.getValue(index));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			index = atts.getIndex(TAG_SUBSTRATE);
			if(index >= 0) {
				// The attribute holds ";"-separated stops, so "FFFFFFFF,0;FFCCCCCC,1" adds two
				// stops at positions 0 and 1.
				Scanner s = new Scanner(atts.getValue(index));
				s.useDelimiter(";");
				while(s.hasNext())
					mSubstrate.add(new SubstrateColor(s.next()));
			}
			
			index = atts.getIndex(TAG_MARK);
			if(index >= 0) {
				Scanner s = new Scanner(atts.getValue(index));
				s.useDelimiter(";");
				while(s.hasNext())
					mMark.add(new SubstrateColor(s.next()));
			}
			
			index = atts.getIndex(TAG_AUTHOR);
			if(index >= 0)
				mAuthor = atts.getValue(index);

			index = atts.getIndex(TAG_EMAIL);
			if(index >= 0)
				mEmail = atts.getValue(index);
			
			index = atts.getIndex(TAG_HOMEPAGE);
			if(index >= 0)
				mHomePage = atts.getValue(index);
			
			index = atts.getIndex(TAG_TITLE);
			if(index >= 0)
				mTitle = atts.getValue(index);
			
			return;
		}
		
		for(int suit = 0; suit < SUIT_COUNT; suit++) {
			if(localName.equalsIgnoreCase(SUIT_TAGS[suit])) {
				int index = atts.getIndex(TAG_SUIT);
				if(index >= 0) {
					String data = atts.getValue(index);
					if(data != null) {
						Scanner s = new Scanner(data);
						s.useDelimiter(";");
						// Entries that fail to load are skipped, so the list can hold fewer images
						// than the attribute names.
						Vector<ResourceImage> files = new Vector<ResourceImage>();
						while(s.hasNext()) {
							try {
								files.add(new ResourceImage(mZipFile, s.next()));
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						// The row is set only when at least one image loaded; a later element for
						// the same suit replaces it.
						if(files.size() > 0) {
							mSuitFile[suit] = new ResourceImage[files.size()];
							// Sorting lets getSuit scan from the smallest image and step back to
							// smaller ones.
							Collections.sort(files);
							files.toArray(mSuitFile[suit]);
						}
					}
				}
				
				for(int value = 0; value < VALUE_COUNT; value++) {
					// Each attribute named "ace" to "king" gives the picture for that value in
					// this suit.
					index = atts.getIndex(VALUE_TAGS[value]);
					if(index >= 0) {
						try {
							mPictureFile[suit][value] = new ResourceImage(mZipFile, atts.getValue(index));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				return;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getHomePage() {
		return mHomePage;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Reopens the archive on every call and closes it in finally. It returns null when the name is
	 * null, the archive cannot be opened, the entry is missing or decoding fails. With
	 * opts.inJustDecodeBounds set, it returns null but fills opts.outWidth and opts.outHeight,
	 * which getMaxPictureHeight relies on.
	 */
	private Bitmap loadBitmap(String filename, BitmapFactory.Options opts) {
		Bitmap bitmap = null;
		if(filename != null) {
			ZipFile zip_file;
			try {
				zip_file = new ZipFile(mFile);
			} catch (IOException e) {
				e.printStackTrace();
				return bitmap;
			}
			try {
				ZipEntry entry = zip_file.getEntry(filename);
				if(entry != null) {
					InputStream stream = zip_file.getInputStream(entry);
					if(opts == null)
						bitmap = BitmapFactory.decodeStream(stream);
					else
						bitmap = BitmapFactory.decodeStream(stream, null, opts);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					zip_file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;	
	}
	
	/**
	 * Scales each axis on its own, so the aspect ratio is kept only if the caller computes a
	 * matching height; bitmap filtering is on.
	 */
	private Bitmap scaleImage(Bitmap src_image, int width, int height) {
		int src_width = src_image.getWidth();
		int src_height = src_image.getHeight();

		Matrix matrix = new Matrix();
		matrix.postScale((float)width/src_width, (float)height/src_height);
		
		return Bitmap.createBitmap(src_image, 0, 0, src_width, src_height, matrix, true);		
	}
	
	
	/**
	 * Value is 0 to 12 and suit is 0 to 3, as in VALUE_TAGS and SUIT_TAGS. Returns null when there
	 * is no picture. Otherwise it scales to the width while keeping the aspect ratio, so 200x300
	 * at width 100 becomes 100x150.
	 */
	public Bitmap getPicture(int value, int suit, int width, int angle) {
		Bitmap src_image;
		if(mPictureFile[suit][value] == null)
			src_image = null;
		else  {
			src_image = loadBitmap(mPictureFile[suit][value].mFilename, null);
			if(src_image == null)
				src_image = null;
			else {				
				if(src_image.getWidth() != width) {
					int height = src_image.getHeight() *  width / src_image.getWidth();
					src_image = scaleImage(src_image, width, height);
				}
				// Clears the bottom corners; see makeTransparentAngle for the pixel pattern.
				makeTransparentAngle(src_image, angle);
			}
		}
		return src_image;
	}
	
	/**
	 * Returns the tallest height any picture would have at this width, or 0 if there are none,
	 * reading headers only. For example, 200x300 and 200x280 at width 100 give 150 and 140, so it
	 * returns 150.
	 */
	public int getMaxPictureHeight(int width) {
		int height = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		for(int suit = 0; suit < 4; suit++)
			for(int value = 0; value < 13; value++)
				if(mPictureFile[suit][value] != null) {
					// The out sizes are reset for each image so that a failed decode leaves 0 and
					// the image is skipped.
					opts.inJustDecodeBounds = true;
					opts.outWidth = 0;
					opts.outHeight = 0;
					loadBitmap(mPictureFile[suit][value].mFilename, opts);
					if((opts.outHeight > 0)&&(opts.outWidth > 0)) {
						int h = opts.outHeight * width / opts.outWidth;
						if(h > height)
							height = h;
					}
				}
		return height;
	}
	
	/**
	 * For the first image whose height equals the one asked for, it loads that image unscaled if
	 * its width fits. If not, it steps back to an earlier, smaller entry that fits, whatever that
	 * entry's height. Otherwise it takes the image with the closest width and scales it to the
	 * height, or to the width if the scaled width would overflow. For example, a 40x40 image asked
	 * for 30x50 gives a width of 40*50/40=50, which is more than 30, so it is scaled to 30x30.
	 */
	public Bitmap getSuit(int suit, int width, int height) {
		Bitmap src_image = null;
		if((mSuitFile[suit] != null)&&(mSuitFile[suit].length != 0)){
			ResourceImage src = mSuitFile[suit][0];
			
			// Starting from the first entry and replacing only on a strictly smaller gap means
			// ties keep the earliest, smallest image.
			int d = Math.abs(mSuitFile[suit][0].mWidth - width);
			for(int i = 0; i < mSuitFile[suit].length; i++) {
				
				if(mSuitFile[suit][i].mHeight == height) {
					if(mSuitFile[suit][i].mWidth <= width) {
						src_image = loadBitmap(mSuitFile[suit][i].mFilename, null);
						return src_image;
					}
					// If no earlier entry fits, the loop goes on to the closest-width search
					// below.
					for(int k = i - 1; k >= 0; k--) 
						if(mSuitFile[suit][k].mWidth <= width) {
							src_image = loadBitmap(mSuitFile[suit][k].mFilename, null);
							return src_image;
						}
				}
				
				int di = Math.abs(mSuitFile[suit][i].mWidth - width);
				if(di < d) {
					d = di;
					src= mSuitFile[suit][i];
				}
			}
						
			
			src_image = loadBitmap(src.mFilename, null);
			
			if(src_image != null) {
				int h = src_image.getHeight();
				if(h != height) {
					int w = src_image.getWidth() * height / h;
					if(w <= width)
						src_image = scaleImage(src_image, w, height);
					else {
						w = src_image.getWidth();
						h = src_image.getHeight() * width / w;
						src_image = scaleImage(src_image, width, h);
					}
				}
			}
		}
		
		return src_image;
	}
	
	/**
	 * Scales only when the height differs or the image is too wide, using the same
	 * fit-to-height-else-width rule as getSuit: 100x200 into 80x100 gives w=50, which fits, so the
	 * result is 50x100.
	 */
	public Bitmap getJoker(int width, int height) {
		Bitmap src_image = null;
		if(mJokerFile != null) {
			src_image = loadBitmap(mJokerFile.mFilename, null);
			
			if(src_image != null) {
				int h = src_image.getHeight();
				if((h != height)||(src_image.getWidth() > width)) {
					int w = src_image.getWidth() * height / h;
					if(w <= width)
						src_image = scaleImage(src_image, w, height);
					else {
						w = src_image.getWidth();
						h = src_image.getHeight() * width / w;
						src_image = scaleImage(src_image, width, h);
					}
				}
			}
		}
		return src_image;
	}

	/**
	 * With no stops it returns the single default color; otherwise it returns the colors in stop
	 * order.
	 */
	private int[] colorsToArray(Vector<SubstrateColor> colors, int default_color) {
		int size = colors.size();
		if(size == 0)
			return new int[] {default_color};
		
		int[] colors_array =  new int[size];
		for(int i = 0; i < size; i++)
			colors_array[i] = colors.get(i).mColor;
		return colors_array;
	}
	
	@Override
	public int[] getSubstrateColors() {
		return colorsToArray(mSubstrate, DEFAULT_SUBSTRATE_COLOR);
	}

	@Override
	public int[] getMarkColors() {
		return colorsToArray(mMark, DEFAULT_MARK_COLOR);
	}
	
	/**
	 * Returns null for fewer than two stops, so a single color has no positions; otherwise
	 * positions line up index by index with colorsToArray.
	 */
	private float[] positionsToArray(Vector<SubstrateColor> colors) {
		int size = colors.size();
		if(size < 2)
			return null;
		
		float[] positions =  new float[size];
		for(int i = 0; i < size; i++)
			positions[i] = colors.get(i).mPosition;
		return positions;
	}

	@Override
	public float[] getSubstratePositions() {
		return positionsToArray(mSubstrate);
	}

	@Override
	public float[] getMarkPositions() {
		return positionsToArray(mMark);
	}

	@Override
	public CardValueData getValueData(MainActivity activity, CardSize size, Typeface font) {
		// Values are drawn as text in the given font; the manifest images play no part here.
		return new TextCardValueData(activity, size, font);
	}
}

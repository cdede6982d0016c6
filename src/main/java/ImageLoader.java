import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * This class loads images from an input stream
 * using a reusable read buffer.
 */
public class ImageLoader {
	
	/** Read buffer */
	protected byte[] buffer;
	
	/**
	 * Creates an image loader.
	 */	
	public ImageLoader() {
		buffer = new byte[8192];
	}
	
	/**
	 * Creates a new image loader with custom read buffer size.
	 * @param bufferSize
	 */
	public ImageLoader(int bufferSize) {
		buffer = new byte[ bufferSize ];
	}
	
	/**
	 * Reads a certain amount of data from the current
	 * position of the given input stream, reading again until
	 * all of it has come.
	 * 
	 * @param inputStream The input stream to read from.
	 * @param data The buffer to store the data.
	 * @param size The amount of bytes to read.
	 * @throws IOException
	 */
	synchronized public void readBytes(InputStream inputStream, byte[] data, int size ) throws IOException {
		// The grown array is local only; the caller's array is unchanged, so a too-small buffer
		// gets no data.
		if(data.length < size) {
			data = new byte[size];
		}
		
		// A single read may return fewer bytes than size, so readFully reads until all have come.
		new DataInputStream(inputStream).readFully(data, 0, size);
	}
	
	/**
	 * Loads an image from an input stream.
	 * 
	 * @param inputStream the stream from where the image
	 * file will be retrieved.
	 * @param size the size of the image on the stream.
	 * @throws IOException 
	 */
	public Image loadImage ( InputStream inputStream, int size ) throws IOException { 
		
		// The shared buffer grows to the largest image seen and never shrinks.
		if( buffer.length < size ) {
			buffer = new byte[size];
		}
		
		readBytes(inputStream, buffer , size);
		
		// Images are decoded from the buffer before it is reused for the next read.
		return Image.createImage(buffer, 0, size );
	}
	
	/**
	 * Loads several images from the given input stream,
	 * one after another.
	 * 
	 * @param inputStream The input stream
	 * @param sizes The byte sizes of the images to read from
	 * the stream, in order.
	 * @param images Receives the created images.
	 * @throws IOException 
	 */
	synchronized public void loadImages(InputStream inputStream, int[] sizes, Image[] images ) throws IOException {
		
		for( int i = 0; i < sizes.length; ++i ) {
			if( buffer.length < sizes[i] ){
				buffer = new byte[sizes[i]];
			}
			
			readBytes(inputStream, buffer, sizes[i]);
			
			// images must be at least as long as sizes.
			images[i] = Image.createImage(buffer, 0, sizes[i]);
		}
	}
}

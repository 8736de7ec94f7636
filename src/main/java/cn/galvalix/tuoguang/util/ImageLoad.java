/*
 * Downloads an image on a background thread into the folder AppData.imageFolderPath, naming the
 * file after the last segment of its URL, then registers it with AppData.addNewPic and sends
 * LOAD_OK or LOAD_FALE to the caller's Handler. A static list of names being loaded, guarded by
 * its own lock, keeps two threads from writing the same file at once. The other helpers decode
 * saved pictures from that folder, whole or subsampled. They can also shrink a local image to fit
 * a bound, either into a new JPEG file or into a byte array.
 */
package cn.galvalix.tuoguang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import cn.galvalix.tuoguang.data.AppData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageLoad {
	private static final String TAG = "ImageLoad";
	/**
	 * Names of files being downloaded right now; every load thread shares this list, so each
	 * access holds its lock.
	 */
	private static ArrayList<String> mLoadingFileNames=new ArrayList<String>();
	private static int FILESIZE=1024;
	/**
	 * Returns at once; the result arrives later as LOAD_OK or LOAD_FALE, sent from the worker
	 * thread, and the Handler delivers it on its own looper.
	 */
	public static void loadImageItme(final Context mContext,final Handler handler,final String imageUrl){
		Thread loadImageThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				// split drops trailing empty strings, so both "a/b/c.png" and "a/b/c.png/" yield
				// the name "c.png".
				String[] url=imageUrl.split("/");
				String fileName=url[url.length-1];
				// A name already in the list means a download of it is under way, and the handler
				// gets LOAD_FALE. Check and add are one step, as loads run on their own threads.
				synchronized (mLoadingFileNames) {
					if(mLoadingFileNames.contains(fileName)){
						handler.sendEmptyMessage(LOAD_FALE);
						return;
					}
					mLoadingFileNames.add(fileName);
				}
				// A null stream, from a bad URL or a failed connection, makes the write return
				// false, so the load counts as failed.
				InputStream inputStream=getInputStreamFromURL(imageUrl);
				boolean Loadok=write2SDFromInput(mContext, fileName, inputStream);
				// Done, loaded or not: the name is cleared from the in-flight list before the picture
				// is registered and the handler is told, so a failed load is tried again later.
				synchronized (mLoadingFileNames) {
					mLoadingFileNames.remove(fileName);
				}
				
				if(Loadok){
					// Only a file that was fully written and closed is registered.
					AppData.addNewPic(fileName);
					TLog.e(TAG, "Load _ OK");
					handler.sendEmptyMessage(LOAD_OK);
				}else{
					TLog.e(TAG, "Load _ FALE");
					handler.sendEmptyMessage(LOAD_FALE);
					
				}
			}
		});
		loadImageThread.start();
	}
	public static final int LOAD_OK=101;
	public static final int LOAD_HAVE_Loading=102;
	public static final int LOAD_FALE=103;
	/**
	 * Opens the URL and returns its response stream, or null when the URL is malformed or the
	 * connection or response fails; errors are printed and never thrown, and the caller must close
	 * the stream.
	 */
	public static InputStream getInputStreamFromURL(String urlStr)    
	{    
	    URL url;    
	    HttpURLConnection urlConn;    
	    InputStream is = null;    
	    try    
	    {    
	    	url = new URL(urlStr);    
	        urlConn = (HttpURLConnection)url.openConnection();    
	        is = urlConn.getInputStream();    
	        
	    }    
	    catch (MalformedURLException e)    
	    {    
	        e.printStackTrace();    
	    }     
	    catch (IOException e)    
	    {    
	        e.printStackTrace();    
	    }         
	    return is;    
	}
	/**
	 * Copies the stream into the image folder under fileName in 1024-byte chunks, replacing any
	 * file of that name; returns true only if the copy, flush and close all succeed, and a null
	 * input returns false without creating a file.
	 */
	public static boolean write2SDFromInput(Context context,String fileName,InputStream input){
		boolean ret=false;
		
		OutputStream fo=null;
		if(input!=null){
			try {
				File file=null;
				try {
					  AppData.getInstance();
					String imageFolderPath=AppData.imageFolderPath;
					 file = new File(imageFolderPath, fileName);
					 fo= new FileOutputStream(file);
				
					byte[] c = new byte[FILESIZE];
					int len = 0;
					while ((len = input.read(c)) > 0) {
						fo.write(c, 0, len);
					}
					fo.flush();
					ret=true;
					
				} catch (Exception e) {
					e.printStackTrace();
					// A copy cut short leaves no partial file that would pass for the picture.
					if(file!=null){
						file.delete();
					}
				}
			}  finally {
				if(fo!=null){
					try {
						fo.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed close can leave data unwritten, so the result becomes false
						// even though the file is kept.
						ret=false;
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap getImageFromSD(Context context,String fileName){
		Bitmap ret=null;
		try {
			AppData.getInstance();
			String imagePath=AppData.imageFolderPath;
			ret=BitmapFactory.decodeFile(imagePath+"/"+fileName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static Bitmap getImageFromSDScale(Context context,String fileName,int scale){
		Bitmap ret=null;
		try {

			BitmapFactory.Options options=new BitmapFactory.Options();
			// An inSampleSize of 2 gives half the width and half the height, so a quarter of the
			// pixels.
			options.inSampleSize=scale;
			AppData.getInstance();
			String imagePath=AppData.imageFolderPath;
			ret=BitmapFactory.decodeFile(imagePath+"/"+fileName,options);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Returns the original file when the image fits the 640 by 1136 test below. Otherwise returns
	 * a downsampled JPEG at quality 50, saved in the image folder under the current time in
	 * milliseconds. Returns null if the path can't be opened or the new file fails to flush or
	 * close.
	 */
	public static File getFileImage(Context context,String filePath){
		File ret=null;
		 
			try {
				 FileInputStream fis=new FileInputStream(filePath);
				 BitmapFactory.Options options=new BitmapFactory.Options();
				 // The bounds pass fills outWidth and outHeight without decoding pixels, and it
				 // reads by path, so fis is still unread for the real decode below.
				 options.inJustDecodeBounds=true;
				 Bitmap bitmap=BitmapFactory.decodeFile(filePath, options);
				 final int WIGHT=640;
				 final int HEIGHT=1136;
				 // Each ratio works out to size divided by bound, plus one, rounded down: a
				 // 1280x720 image gives (1280+640)/640 = 3 and (720+1136)/1136 = 1, so scale is 3.
				 // Scale is 1 only when both sides are below the bound; a width of exactly 640
				 // already gives 2.
				 int widthScale=(options.outWidth+WIGHT)/WIGHT;
				 int heightScale=(options.outHeight+HEIGHT)/HEIGHT;
				 int scale=Math.max(widthScale, heightScale);
						 options.inSampleSize=scale;
				 if(options.inSampleSize<=1){
					 ret=new File(filePath);
				 }
				 else{
				 options.inJustDecodeBounds=false;
				 bitmap=BitmapFactory.decodeStream(fis, null, options);
				
				AppData.getInstance();
				String path=AppData.imageFolderPath+"/"+System.currentTimeMillis()+".jpg";
				File file=new File(path);
				
				FileOutputStream fos=new FileOutputStream(file);
				
				bitmap.compress(Bitmap.CompressFormat.JPEG,50, fos);
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					file=null;
				}
			
				ret=file;
				
				 }
				 try {
					 fis.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		
			
		return ret;
	}
	/**
	 * Same downsampling against 1080 by 1920, but it always re-encodes, at JPEG quality 100, into
	 * a byte array and writes no file. A 1080x1920 image gets (2160/1080, 3840/1920), so scale is
	 * 2. Returns null only when the path cannot be opened.
	 */
	public static byte[] getFileImageForByte(Context context,String filePath){
		byte[] ret=null;
		 
			try {
				 FileInputStream fis=new FileInputStream(filePath);
				 BitmapFactory.Options options=new BitmapFactory.Options();
				 options.inJustDecodeBounds=true;
				 Bitmap bitmap=BitmapFactory.decodeFile(filePath, options);
				 int widthScale=(options.outWidth+1080)/1080;
				 int heightScale=(options.outHeight+1920)/1920;
				 int scale=Math.max(widthScale, heightScale);
						 options.inSampleSize=scale;
			
				 options.inJustDecodeBounds=false;
				 bitmap=BitmapFactory.decodeStream(fis, null, options);
					
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
				bitmap.compress(Bitmap.CompressFormat.JPEG,100, baos);
			 
				ret=baos.toByteArray();
				 try {
					 fis.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
				 
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		
			
		return ret;
	}
	/**
	 * Input wrapper whose skip keeps going until n bytes are passed or the stream ends.
	 */
	static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

	    @Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int by = read();
	                  if (by < 0) {
	                      break;  // we reached EOF
	                  } else {
	                      bytesSkipped = 1; // we read one byte
	                  }
	           }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
}

/*
 * Builds an HTTP request from a flat list of name/value pairs and sends it either URL-encoded
 * through post() or as multipart through postMultipart(). Each send opens a new connection and
 * stores it, so disconnect() acts on the latest one, and returns the response stream for the
 * caller to read and close.
 */
package com.callebex.security;

import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.Update.Tool.Crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Posts form parameters and files to a URL.
 */
public class HttpPoster 
{
	private URL url = null;
	/**
	 * An even index holds a parameter name and the next index holds its value (a String, a File or
	 * a MissingFile placeholder); both add methods append exactly two entries, which keeps the
	 * pairs aligned.
	 */
	private ArrayList<Object> params = null;
	private static final String LINE_END = "\r\n"; 
	private int timeout = 0;
	private HttpURLConnection conn = null;
	
 public HttpPoster(URL url, int expectedNumParams)
 {
  this.url = url;
  
  // This reserves two slots per expected parameter, one for the name and one for the value; the
  // default of 5 reserves 10.
  this.params = new ArrayList<Object>(2*expectedNumParams);
 } 
	
 public HttpPoster(URL url)
 {
  this(url, 5);
 }
 
 public void addParameter(String parameter, String string)
 {
  if(string == null)
   throw new IllegalArgumentException(Crypto.unscramble(""));
  
  this.params.add(parameter);
  this.params.add(string);
 }
 
 public void addFileParameter(String parameter, File file)
 {
	 // A null file is stored as a MissingFile placeholder, so the pair is kept and postMultipart
	 // sends an empty part for it.
	 if (file == null) {
		 params.add(parameter);
		 params.add(new MissingFile(this));
	 } else {
		 params.add(parameter);
		 params.add(file);
	 }
 }

 private static String encodeParams(ArrayList<Object> params)
 {
  StringBuffer sb = new StringBuffer(256);
  Object[] paramsArray = new Object[params.size()];
  params.toArray(paramsArray);
  
  for(int i = 0; i < paramsArray.length; i += 2)
  {
   // File and placeholder pairs have no text value, so they are left out of the URL-encoded body.
   if ((paramsArray[i+1] instanceof File) || (paramsArray[i+1] instanceof MissingFile))
    continue;
   
   try 
             {
    sb.append(URLEncoder.encode((String)paramsArray[i], GameGuardException.unscramble("")));
    sb.append('=');
    sb.append(URLEncoder.encode((String)paramsArray[i+1], Crypto.unscramble("")));
   } 
             catch (UnsupportedEncodingException e) 
  {
    e.printStackTrace();
   }
   
   // A separator follows whenever another pair comes next in the array; pairs a/1 and b/2 give
   // a=1&b=2.
   if(i+2 < paramsArray.length)
    sb.append('&');
  }
  
  return sb.toString();
 }
 
 public InputStream post() throws IOException
 {
  String s = ""; 
  
  if(this.params.size() > 0)
   s = encodeParams(this.params);
  
  HttpURLConnection conn = this.conn = (HttpURLConnection)this.url.openConnection();
  
        if(this.timeout != 0)
   conn.setConnectTimeout(this.timeout);
        
  conn.setRequestMethod(GameGuardException.unscramble(""));
        conn.setRequestProperty(Crypto.unscramble(""), GameGuardException.unscramble(""));
  conn.setDoInput(true);
  conn.setDoOutput(true);
  conn.setUseCaches(false);
  
  DataOutputStream dos = null;
  
  try
  {
   dos = new DataOutputStream(conn.getOutputStream());
   dos.writeBytes(s);
   dos.flush();
  }
  finally
  {
    if(dos != null)
     dos.close();
  }
  
  // getInputStream sends the finished request and raises IOException on an error response; the
  // caller must close the returned stream.
  return conn.getInputStream();
 }
 
 private static String getBoundary()
 {
  return GameGuardException.unscramble("");
 }
 
 public InputStream postMultipart() throws IOException
 {
  HttpURLConnection conn = this.conn = (HttpURLConnection)this.url.openConnection();
  
  if(this.timeout != 0)
   conn.setConnectTimeout(this.timeout);
  
  final String BOUNDARY = getBoundary();
  
  final byte[] CRLF = LINE_END.getBytes();
  final byte[] BOUNDARY_ARR = BOUNDARY.getBytes();
  final byte[] CONTENT_DISPOSITION = GameGuardException.unscramble("").getBytes();
  final byte[] DOUBLE_QUOTES = Crypto.unscramble("").getBytes();
  final byte[] FORM_DATA = GameGuardException.unscramble("").getBytes();
  final byte[] CONTENT_TYPE = Crypto.unscramble("").getBytes();
  final byte[] DOUBLE_DASH = GameGuardException.unscramble("").getBytes();
  
  conn.setRequestMethod(Crypto.unscramble(""));
        conn.setRequestProperty(GameGuardException.unscramble(""), Crypto.unscramble("") + BOUNDARY);
  
  conn.setDoInput(true);
  conn.setDoOutput(true);
  conn.setUseCaches(false);
  
  BufferedOutputStream out = null;
  
  try
  {
   out = new BufferedOutputStream(conn.getOutputStream());
    
   Object[] paramsArray = new Object[this.params.size()];
   this.params.toArray(paramsArray);
   
   int boundaryCount = 0;
 
   for(int i = 0; i < paramsArray.length; i += 2)
   {
    boundaryCount = i;

    out.write(DOUBLE_DASH);
    out.write(BOUNDARY_ARR);
    out.write(CRLF);
    out.write(CONTENT_DISPOSITION);
    out.write(DOUBLE_QUOTES);
    // Each part opens with the delimiter line and the quoted name; a name that is not a String
    // fails here with ClassCastException.
    out.write(((String)paramsArray[i]).getBytes());
    out.write(DOUBLE_QUOTES);

    if ((paramsArray[i+1] instanceof String)) {
     out.write(CRLF);
     out.write(CRLF);
     out.write(((String)paramsArray[i+1]).getBytes());
     out.write(CRLF);
    } else if ((paramsArray[i+1] instanceof File)) {
     File file = (File)paramsArray[i+1];
     
     out.write(CONTENT_TYPE);
     out.write(DOUBLE_QUOTES);
     out.write(file.getAbsolutePath().getBytes());
     out.write(DOUBLE_QUOTES);
     out.write(CRLF);
     
     out.write(FORM_DATA);
     out.write(CRLF);
     out.write(CRLF);
     
     BufferedInputStream in = null;

     try {
      in = new BufferedInputStream(new FileInputStream(file));

       byte[] buffer = new byte[8192];

       int data;
       while ((data = in.read(buffer)) != -1) {
        out.write(buffer, 0, data);
       }
      }
      finally
      {
       if (in != null)
        try {
         // A failure while closing the input file is ignored, so it does not abort the request
         // being written.
         in.close();
        }
        catch (IOException localIOException1)
        {
        }
      }
      out.write(CRLF);
     } else { // Placeholder for a missing file
      out.write(CONTENT_TYPE);
      out.write(DOUBLE_QUOTES);
      out.write(DOUBLE_QUOTES);
      out.write(CRLF);
      
      out.write(FORM_DATA);
      out.write(CRLF);
      out.write(CRLF);
      out.write(CRLF);
     }
    }
    
    // With three pairs the array length is 6, the last index is 4, and 4 + 2 = 6, so the closing
    // delimiter is written; with no pairs boundaryCount stays 0 and the delimiter is skipped.
    if (boundaryCount + 2 == paramsArray.length) {
     out.write(DOUBLE_DASH);
     out.write(BOUNDARY_ARR);
     out.write(DOUBLE_DASH);
     out.write(CRLF);
    }
    
    out.flush();
   }
   finally
   {
    if (out != null) {
     out.close();
    }
   }
  
   return conn.getInputStream();
  }
  
  public void disconnect() {
   // This closes only the connection from the most recent send call and does nothing before the
   // first one.
   if (this.conn != null) {
    this.conn.disconnect();
   }
  }
	
	public void setTimeout(int timeout)
	{
   // The value is read only when the next connection opens, so it does not affect a request
   // already sent.
   this.timeout = timeout;
	}
}

/*
 * Uploads a photo file to a recognition endpoint on a new background thread and reports the result
 * through Callback. The request body is a hand-built multipart form with a single part named
 * image. The reply is parsed as JSON whatever the HTTP status, and success is reported only when
 * its ok field is true. Both callbacks run on the worker thread, so a caller that touches views
 * must switch to the UI thread itself.
 */
package com.quanerex.collectorpro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CarRecognitionClient{
 /**
  * error receives the server's error text, an exception message, or a fixed fallback when the
  * message is null.
  */
 public interface Callback{void error(String message);void success(JSONObject data);}public static final String URL="https://app-services.example/car-recognize.php";
 // Uploads the photo as multipart/form-data (max 15 MB) and reports the parsed JSON reply.
 public static void recognize(File image,Callback cb){new Thread(()->{HttpURLConnection c=null;try{String b="----CPX"+System.currentTimeMillis();c=(HttpURLConnection)new java.net.URL(URL).openConnection();c.setConnectTimeout(20000);c.setReadTimeout(60000);c.setRequestMethod("POST");c.setDoOutput(true);c.setRequestProperty("Content-Type","multipart/form-data; boundary="+b);
 // The byte total is checked before each chunk is written. A read that pushes the total past
 // 15,728,640 bytes throws, the partial upload is abandoned, and the limit message reaches error.
 // Status codes of 400 and above are read from the error stream so the server's JSON error can
 // still be shown. Response lines are joined without separators, and a reply that is not JSON
 // raises an exception that is also reported through error.
 try(OutputStream o=c.getOutputStream()){o.write(("--"+b+"\r\nContent-Disposition: form-data; name=\"image\"; filename=\"car.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));try(InputStream in=new FileInputStream(image)){byte[] buf=new byte[65536];int n;long total=0;while((n=in.read(buf))>0){total+=n;if(total>15*1024*1024)throw new IOException("Photo is larger than 15 MB.");o.write(buf,0,n);}}o.write(("\r\n--"+b+"--\r\n").getBytes(StandardCharsets.UTF_8));}InputStream in=c.getResponseCode()<400?c.getInputStream():c.getErrorStream();StringBuilder sb=new StringBuilder();try(BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){String s;while((s=r.readLine())!=null)sb.append(s);}JSONObject j=new JSONObject(sb.toString());if(!j.optBoolean("ok",false))throw new IOException(j.optString("error","Recognition failed."));cb.success(j);}catch(Exception e){cb.error(e.getMessage()==null?"Recognition request failed.":e.getMessage());}finally{if(c!=null)c.disconnect();}}).start();}}

package uk.ac.ralvinex.httpd;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
* This provides an input stream with a specified limit imposed upon its input.
*/
public class WebInput extends ServletInputStream
{
   private InputStream src;
   /**
    * -1 means no limit: decrements only move it further below zero, and reading stops only at
    * exactly 0.
    */
   private int remainder = -1; // Unlimited
   private int initialRemainder = -1; // Unlimited
   private String lastCall = "????";
   private int lastCh = -1;

   private int noPars;
   private int onePar;
   private int twoPars;

   public WebInput(InputStream underlying)
   {
      src = underlying;
      noPars = 0;
      onePar = 0;
      twoPars = 0;
   }

   /**
   * Sets a limit on the input to simulate reading from an
   * HTTP link. read() will simply return -1 once the specified
   * amount has been read.
   */
   public void setRemainder(int n)
   {
      // For example, setRemainder(3) lets three single-byte read() calls through, and the fourth
      // returns -1.
      remainder = n;
      initialRemainder = n;
      if(n < 0)
         System.out.println("Setting remainder = "+n);
   }


   /**
   * Exported as required. Aborts data when limit is reached.
   */
   public int read()
      throws IOException
   {
      if(remainder == 0)
         return -1;
      lastCall = "read()";
      noPars++;
      remainder--;
      lastCh = src.read();
      return lastCh;
   }


   /**
   * Optional - delegated
   */
   public int read(byte []buff)
      throws IOException
   {
      if(remainder == 0)
         return -1;
      // A limit caps the read, so no byte beyond it is returned.
      int n = (remainder > 0 && remainder < buff.length) ? src.read(buff,0,remainder) : src.read(buff);
      lastCall = "read(b)";
      onePar++;
      if(n > 0)
         remainder -= n;
      return n;
   }

   /**
   * Exported as required. Aborts data when limit is reached.
   */
   public int read(byte []buff,int start,int len)
      throws IOException
   {
      if(remainder == 0)
         return -1;
      int n = src.read(buff,start,(remainder > 0 && remainder < len) ? remainder : len);
      lastCall = "read(b,"+start+','+len+')';
      twoPars++;
      if(n > 0)
         remainder -= n;
      return n;
   }
}

/*
 * Reads one HTTP request from an already accepted socket into an HTTPMessage, and writes raw
 * response bytes back on the same connection. read first collects bytes until the blank line that
 * ends the header. It rejects input that starts with four 0xF0 bytes or with something other than
 * GET or POST. It then parses the header and reads the body in one of three ways: an exact-size
 * memory buffer for small Content-Length bodies, a temporary file for large multipart bodies, or a
 * chunked decoder. Early exits return an HTTPMessage holding only a numeric code and the bytes
 * seen so far, sometimes after writing an error status to the client. The streams are fetched
 * lazily and cleared by close, which write also calls when an I/O error occurs.
 */
package com.braledex.hades.console;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.SerializeTools;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.hades.miscellaneous.Constants;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class HTTPServer {

    private Socket sd;
    private String path;
    private int maxupload;
    private String localIp; 
    private int localPort; 
    private String remoteIp; 
    private int remotePort; 
    /**
     * Counter used in upload file names; it starts at -1 so the first pre-increment in read yields
     * 0.
     */
    private int fcnt; 
    private InputStream is;
    private OutputStream os;
    
    public HTTPServer(Socket sd, String path, int maxupload) {
        this.fcnt = -1;
        this.sd = sd;
        // Uploads go under a "socktemp" subfolder, and the slash test gives one separator either
        // way: "/data" and "/data/" both become "/data/socktemp".
        this.path = (path.endsWith("/") ? (path + "socktemp") : (path + "/socktemp"));
        this.maxupload = maxupload;
        // Addresses are captured here so the getters and the X- headers still work after close has
        // nulled sd.
        this.localIp = sd.getLocalAddress().getHostAddress();
        this.localPort = sd.getLocalPort();
        this.remoteIp = sd.getInetAddress().getHostAddress();
        this.remotePort = sd.getPort();
    }
    
    public final String getRemoteIp() {
        return remoteIp;
    }
    
    public final int getRemotePort() {
        return remotePort;
    }
    
    public void setSocketLinger(boolean linger, int seconds) throws Exception {
        this.sd.setSoLinger(linger, seconds);
    }
    
    /**
     * Socket errors are swallowed, and nulling sd makes isClosed report true from then on.
     */
    public final void close() {
        try {
            sd.close();
        }catch(Exception a) {
        }
        is = null;
        os = null;
        sd = null;
    }
    
    public final void write(byte[] data) throws Exception {
        try {
            // The output stream is fetched on first use and reused; on an IOException the
            // connection is closed before rethrowing, so callers need no cleanup of their own.
            if(os == null) os = sd.getOutputStream();
            os.write(data);
        }catch(IOException ex) {
            close();
            throw ex;
        }
    }
    
    public final HTTPMessage read(
            int concurrent_connected, 
            int timeout_firstread, 
            int timeout_subsequent, 
            int timeout_transaction) throws Exception {
        if(is == null) is = sd.getInputStream();
        // The header phase waits up to timeout_firstread per read; a longer wait lands in the
        // SocketTimeoutException handler, which returns code 1 if nothing arrived or code 3 with
        // the partial bytes.
        sd.setSoTimeout(timeout_firstread);
        int rc = 0;
        int cn = 0;
        boolean fromPhoenix = false;
        boolean finish = false;
        boolean checked = false;
        int pos = 0;
        int rcv = 0;
        int fnd = 0;
        byte bmethod[] = new byte[8];
        // The whole header must fit in this 32768-byte buffer; pos marks where the next read
        // appends.
        byte btemp[] = new byte[32768];
        long draginit = -1;
        long dragnext = -1;
        int dragcount = 0;
        try {
            while(!finish && (rc = is.read(btemp, pos, btemp.length - pos)) > 0) {
                rcv += rc;
                if(draginit == -1) {
                    draginit = System.currentTimeMillis();
                }else {
                    dragnext = System.currentTimeMillis();
                    dragcount++;
                }
                // Slow-drip guard: from the fourth read on, if the time since the first read has
                // reached timeout_firstread, the partial header is returned with code 22; with a
                // 5000 ms limit and reads at 0, 2000, 4000 and 5100 ms, the fourth read returns.
                if(dragcount > 2) {
                    if((dragnext - draginit) >= timeout_firstread) {
                        return new HTTPMessage(null, null, null, null, Arrays.copyOfRange(btemp, 0, rcv), 22);
                    }
                }
                // The method is tested once, as soon as 8 bytes are present, which covers the
                // 4-byte marker and "POST ".
                if(!checked && rcv >= bmethod.length) {
                    checked = true;
                    // four 0xF0 bytes mark a Phoenix frame instead of HTTP
                    if(btemp[0] == (byte)0xF0 && btemp[1] == (byte)0xF0 && btemp[2] == (byte)0xF0 && btemp[3] == (byte)0xF0) {
                        fromPhoenix = true;
                    }
                    if(fromPhoenix) return new HTTPMessage(null, null, null, null, null, 7);
                    System.arraycopy(btemp, 0, bmethod, 0, bmethod.length);
                    String smethod = null;
                    try {
                        // Decoding falls back to a plain String constructor; if both attempts
                        // fail, the exception message carries a hex dump of the 8 bytes.
                        smethod = StringTools.toString(bmethod);
                    }catch(Exception ex) {
                        try {
                            smethod = new String(bmethod);
                        }catch(Exception ex_n) {
                            String msg = StringTools.unpackHex(bmethod);
                            msg += "\r\n" + ex_n.getMessage();
                            throw new Exception(msg);
                        }
                    }
                    // Only the prefix is compared, so "GET /" and "POST /" pass while "PUT /"
                    // returns code 4 with the bytes read.
                    if(!(smethod.startsWith("GET") || smethod.startsWith("POST"))) {
                        return new HTTPMessage(null, null, null, null, Arrays.copyOfRange(btemp, 0, rcv), 4);
                    }
                }
                // cn counts consecutive LF bytes, CR leaves it unchanged and any other byte resets
                // it, so the second LF marks the blank line; for "GET / HTTP/1.1\r\n\r\n" the LFs
                // sit at 15 and 17, giving fnd 17. The scan starts at pos and cn survives between
                // reads, so a line ending split across two reads is still found.
                for(int p=pos; p<rcv; p++) {
                    if(btemp[p]==10) {
                        cn++;
                        if(cn==2) {
                            fnd = p;
                            finish = true;
                            break;
                        }
                    }else if(btemp[p]==13) {} // ignore
                    else cn=0;
                }//p
                pos+=rc;
            }//rc
            // A read of -1 means the peer closed the stream before the blank line arrived.
            if(rc < 0) throw new SocketException("Socket closed");
        }catch(SocketTimeoutException ex) {
            if(rcv <= 0) return new HTTPMessage(null, null, null, null, null, 1);
            return new HTTPMessage(null, null, null, null, Arrays.copyOfRange(btemp, 0, rcv), 3);
        }
        // Body reads use the second per-read timeout.
        sd.setSoTimeout(timeout_subsequent);
        
        long now = System.currentTimeMillis();
        // The deadline is only recorded, in X-Timeout and in the returned message; nothing in this
        // method enforces it.
        long timeout = now + timeout_transaction;
        // head ends with the terminating LF; any bytes after fnd already in btemp belong to the
        // body, and each body branch copies them first.
        byte[] head = new byte[fnd + 1];
        System.arraycopy(btemp, 0, head, 0, head.length);
        HTTPParser parser = new HTTPParser(head, null);
        
        HashMap<String, String> hhttp = parser.getValues();
        hhttp.put("X-Original-Method", parser.getValue("Method"));
        hhttp.put("X-Timestamp", Long.toString(now));
        hhttp.put("X-Timeout", Long.toString(timeout));
        hhttp.put("X-Remote-Ip", remoteIp);
        hhttp.put("X-Remote-Port", Integer.toString(remotePort));
        hhttp.put("X-Local-Ip", localIp);
        hhttp.put("X-Local-Port", Integer.toString(localPort));
        
        long cl_ = parser.getContentLength();
        String te = parser.getTransferEncoding();
        boolean chunked = false;
        if(te != null) {
            chunked = te.equalsIgnoreCase("chunked");
        }
        String ce = parser.getContentEncoding();
        if(ce == null) ce = "";
        String ct = parser.getContentType();
        if(ct == null) ct = "";
        String expect = parser.getExpect();
        if(expect == null) expect = "";
        // The interim 100 response tells the client to send the body; a declared length above
        // SOCKET_MESSAGE_SIZE_LIMIT gets 417 instead and code 6, without reading the body.
        if(expect.equalsIgnoreCase("100-continue") || expect.equalsIgnoreCase("continue")) {
            if(cl_ > 0 && cl_ > Constants.SOCKET_MESSAGE_SIZE_LIMIT) {
                write(StringTools.toByteArray(HTTPResponseHelper.getBasicResponse(417, true)));
                return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, head, 6);
            }
            write(StringTools.toByteArray(HTTPResponseHelper.getBasicResponse(100, false)));
        }
        byte[] data = null;

        // The buffer is sized to exactly Content-Length; for example with cl_ 100, rcv 150 and fnd
        // 49, len is 100 and leftover drops to 0, so no further read happens.
        if(cl_ > 0 && cl_ < Constants.SOCKET_MESSAGE_THRESHOLD) { // upto 2mb
            ByteBuffer buff_data = ByteBuffer.allocate((int)cl_);
            int leftover = (int)cl_;
            int len = rcv - (fnd + 1);
            if(len > 0) {
                buff_data.put(btemp, fnd + 1, len);
                leftover -= len;
            }
            if(leftover > 0) {
                try {
                    byte temp[] = new byte[(leftover < Constants.SOCKET_BUFFER_SIZE) ? leftover : Constants.SOCKET_BUFFER_SIZE];
                    int ln = 0;
                    long start = System.currentTimeMillis();
                    while((rc = is.read(temp, 0, temp.length)) > 0) {
                        // A read bringing more bytes than the space left raises
                        // BufferOverflowException, which is returned as code 5.
                        buff_data.put(temp, 0, rc);
                        ln+=rc;
                        if(ln >= leftover) break;
                        long loop = System.currentTimeMillis();
                        // The elapsed time is checked only after a read returns, so a read that
                        // blocks is bounded by the socket timeout instead; passing SOCKET_TIMEOUT
                        // returns code 2.
                        if((loop - start) >= Constants.SOCKET_TIMEOUT) {
                            return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, head, 2);
                        }
                    }//ln
                }catch(Exception ex) {
                    if(ex instanceof BufferOverflowException) return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, head, 5);
                    throw ex;
                }
            }//leftover
            // If the stream ended before leftover was met, rc is -1 and the check after the
            // branches throws.
            data = buff_data.array();
        }else {
            // This branch also covers a missing or zero Content-Length; the global limit and then
            // maxupload are enforced, each answering 413 with code 5.
            if(cl_ > 0 && cl_ > Constants.SOCKET_MESSAGE_SIZE_LIMIT) {
                write(StringTools.toByteArray(HTTPResponseHelper.getBasicResponse(413, true))); // too large content for single transmission
                return new HTTPMessage(null, null, null, null, head, 5); 
            }
            if(cl_ > 0 && cl_ >= maxupload) {
                write(StringTools.toByteArray(HTTPResponseHelper.getBasicResponse(413, true))); // too large content for single transmission
                return new HTTPMessage(null, null, null, null, head, 5); 
            }
            if(cl_ > 0 && ct.indexOf("multipart/form-data") >= 0) {
                FileTools.makeDirectory(path);
                // Names join the thread id and the counter, so a second upload on thread 12 writes
                // "12.1.txt".
                String fnam = Thread.currentThread().getId() + "." + Integer.toString(++fcnt);
                String fpath = (path.endsWith("/") ? (path + fnam) : (path + "/" + fnam)) + ".txt";
                BufferedOutputStream bos = null;
                byte temp[] = null;
                boolean fileUploadError = false;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(fpath));
                    temp = new byte[Constants.SOCKET_UPLOAD_THRESHOLD]; // 4mb
                    int ln = 0;
                    int leftover = (int)cl_;
                    int len = rcv - (fnd + 1);
                    if(len > 0) {
                        bos.write(btemp, fnd + 1, len);
                        leftover -= len;
                    }
                    if(leftover > 0) {
                        long start = System.currentTimeMillis();
                        while((rc = is.read(temp, 0, temp.length)) > 0) {
                            bos.write(temp, 0, rc);
                            ln+=rc;
                            int left_ = (leftover - ln);
                            // Once less than one buffer remains, the socket timeout is cut to
                            // SOCKET_TIMEOUT_UPLOAD_MISSING_BYTES, so a stalled tail ends quickly
                            // with an exception that deletes the file.
                            if(left_ > 0 && left_ < temp.length ) {
                                sd.setSoTimeout(Constants.SOCKET_TIMEOUT_UPLOAD_MISSING_BYTES);
                            }else {
                                if(ln >= leftover) break;
                            }
                            long loop = System.currentTimeMillis();
                            // A timed-out upload closes and deletes the partial file and returns
                            // code 2.
                            if((loop - start) >= Constants.SOCKET_TIMEOUT_FILE) { // timeout 10 min.
                                if(bos != null) try { bos.close(); }catch(Exception ex) {}
                                temp = null;
                                FileTools.deleteFile(fpath);
                                return new HTTPMessage(null, null, null, null, null, 2);
                            }
                        }
                    }
                }catch(Exception ex) {
                    // Any failure is flagged so the finally block removes the partial file; on
                    // success the file stays and its path is published as X-UploadedPath while
                    // data stays null.
                    fileUploadError = true;
                    throw ex;
                }finally {
                    if(bos != null) try { bos.close(); }catch(Exception ex) {}
                    temp = null;
                    if(fileUploadError) try { FileTools.deleteFile(fpath); }catch(Exception ex) {}
                }
                hhttp.put("X-UploadedPath", fpath);
            }else{
                if(cl_ > 0){
                    // A non-multipart body too large for the memory buffer is not read; code 4 is
                    // returned with only the header.
                    return new HTTPMessage(null, null, null, null, head, 4);
                }else if(chunked) {
                    ByteArrayOutputStream baos_data = new ByteArrayOutputStream();
                    ByteArrayOutputStream baos_len = new ByteArrayOutputStream();
                    SequenceInputStream isr = null;
                    int len = rcv - (fnd + 1);
                    // The sequence stream replays the body bytes that arrived with the header
                    // before reading more from the socket.
                    if(len > 0) isr = new SequenceInputStream(new ByteArrayInputStream(btemp, fnd + 1, len), is);
                    else isr = new SequenceInputStream(is, null);
                    long start = System.currentTimeMillis();
                    // Each round reads a size line byte by byte, skipping CR and stopping at LF,
                    // then parses it as hex, so "1a" means 26 bytes; size 0 ends the body after
                    // one more line-ending byte is consumed.
                    while(rc > -1) {
                        while((rc = isr.read()) > -1) {
                            if(rc == 13) continue;
                            if(rc == 10) break;
                            baos_len.write(rc);
                            long loop = System.currentTimeMillis();
                            if((loop - start) >= Constants.SOCKET_TIMEOUT) {
                                return new HTTPMessage(null, null, null, null, null, 2);
                            }
                        }
                        if(rc == -1) break;
                        int ln = 0;
                        try {
                            ln = Integer.parseInt(StringTools.toString(baos_len.toByteArray()).trim(), 16);
                        }catch(Exception ex) {
                            close();
                            throw new Exception("Invalid chunk length: " + StringTools.toString(baos_len.toByteArray()));
                        }
                        // The running total is widened to long before adding; with 900 bytes
                        // collected, a 200-byte chunk and maxupload 1000, the sum 1100 triggers
                        // 413 and code 5.
                        if(baos_data.size() + (long)ln >= maxupload) {
                            write(StringTools.toByteArray(HTTPResponseHelper.getBasicResponse(413, true))); // too large content for single transmission
                            return new HTTPMessage(null, null, null, null, head, 5);
                        }
                        if(ln > 0) {
                            // Each read asks for no more than the chunk's remaining bytes, so the
                            // next size line is never consumed as data.
                            byte temp[] = new byte[(ln < btemp.length) ? ln : btemp.length];
                            int read = 0;
                            int left = ln - read;
                            while((rc = isr.read(temp, 0, (left > temp.length) ? temp.length : left)) > 0) {
                                baos_data.write(temp, 0, rc);
                                read += rc;
                                left = ln - read;
                                if(read >= ln) break;
                                long loop = System.currentTimeMillis();
                                if((loop - start) >= Constants.SOCKET_TIMEOUT) {
                                    return new HTTPMessage(null, null, null, null, null, 2);
                                }
                            }//read
                            // The CR and LF after the chunk data are skipped; the first other byte
                            // has already been read, so it is kept as the start of the next size
                            // line.
                            baos_len.reset();
                            rc = isr.read();
                            if(rc == 13 || rc == 10) rc = isr.read();
                            if(rc == 13 || rc == 10) rc = isr.read();
                            if(rc > -1) baos_len.write(rc);
                            continue;
                        }else{
                            rc = isr.read();
                            if(rc == 13) rc = isr.read();
                            break;
                        }
                    }//rc
                    data = baos_data.toByteArray();
                }
            }
        }
        // rc is -1 only if the last read hit end of stream, which covers short fixed-length and
        // chunked bodies.
        if(rc < 0) {
            throw new Exception("Socket closed");
        }
        HashMap<String, String> hcookie = new HashMap<String, String>();
        String cookies = parser.getCookie();
        if(cookies != null && cookies.length() > 0) {
            // The value is the text after the name and its "=", so "a=b=c" stores "b=c" under "a";
            // a name without "=" maps to "".
            String acookies[] = StringTools.tokenize(cookies, ";");
            for(String cookie : acookies) {
                String[] tokens = StringTools.tokenize(cookie.trim(), "=");
                if(tokens.length < 1) hcookie.put(cookie.trim(), "");
                else if(tokens.length < 2) hcookie.put(tokens[0], "");
                else hcookie.put(tokens[0], cookie.trim().substring(tokens[0].length() + 1));
            }
        }
        // Decompression runs on the assembled body only; a multipart upload on disk is left as
        // received.
        if(data != null && ce.equalsIgnoreCase("GZIP")) {
            data = SerializeTools.uncompressGZIP(data);
        }else if(data != null && ce.equalsIgnoreCase("deflate")) {
            data = SerializeTools.uncompressZLIB(data);
        }
        // A POST with no body and no uploaded file gets 411 and code 6.
        if(parser.getMethod().equalsIgnoreCase("POST") && (data == null || data.length == 0) && !hhttp.containsKey("X-UploadedPath")) {
            write(StringTools.toByteArray(HTTPResponseHelper.getBasicResponse(411, true))); // length required
            return new HTTPMessage(parser.getURI(), parser.getHeaders(), null, null, head, 6);
        }
        return new HTTPMessage(
                parser.getHost(), 
                parser.isKeepAlive(), 
                parser.getUserAgent(), 
                parser.getURI(), 
                parser.getVersion(),
                parser.getMethod(),
                parser.getAcceptEncoding(),
                parser.getContentType(), 
                parser.getContentTypeAdditional(),
                parser.getContentEncoding(),
                parser.getRange(),
                parser.getParameters(),
                now, 
                timeout,
                remoteIp,
                Integer.toString(remotePort),
                parser.getForwardedFor(),
                null,
                parser.getRequestedWith(),
                parser.getMaxAllowedPerRequest(),
                parser.getSenderInfo(),
                parser.getCorrelationID(),
                parser.getMessageId(),
                parser.getMessageSequence(),
                parser.getReturnQueue(),
                parser.getDSPParameters(),
                hhttp,
                hcookie, 
                head, 
                data
            );
    }

    public final boolean isClosed() {
        // Reports closed after close() or once either direction of the socket is shut down.
        return sd == null || sd.isClosed() || sd.isInputShutdown() || sd.isOutputShutdown();
    }

    
}

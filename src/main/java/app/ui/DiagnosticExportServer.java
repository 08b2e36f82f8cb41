/*
 * Serves one export file and its download page over HTTP on a system-chosen port, reachable only
 * under a random path token. The constructor builds the token, and url() gives the address to
 * show. serve rejects expired, misaddressed, off-token and non-GET/HEAD requests before routing to
 * the download, the templated index page or the stylesheet. Every response gets the headers from
 * applyNoCacheHeaders, and a HEAD response has its body swapped for an empty stream.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import app.io.CancelCheck;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DiagnosticExportServer extends NanoHTTPD {
    public volatile boolean stopped;
    public String zipFileName="QuietTV-diagnostics.zip";
    public String mimeType="application/zip";
    /**
     * Largest export served: 16 MiB by default and 8 MiB for the inputs export. Both the download
     * and the page routes check the file against it on each request.
     */
    public long maxBytes=16L*1024L*1024L;
    /**
     * Monotonic start time for isExpired, so wall-clock changes don't move the ten-minute
     * deadline.
     */
    public final long startNanos=System.nanoTime();
    public final String host;
    public final File exportFile;
    public final CancelCheck assets;
    public final long timeoutMillis=10*60_000L;
    public final String token;

    public DiagnosticExportServer(String host,File file,CancelCheck assets,
                                  boolean inputsExport){
        // Port 0 lets the system pick a free port; url() reads the one actually bound through
        // getListeningPort.
        super(host,0);this.host=host;this.exportFile=file;
        this.assets=assets;byte[]raw=new byte[16];
        new SecureRandom().nextBytes(raw);StringBuilder t=new StringBuilder();
        // Sixteen random bytes become a 32-character lowercase hex token, which forms the first
        // path segment of every accepted URL.
        for(byte b:raw)t.append(String.format(Locale.ROOT,"%02x",b&255));
        // Replaces NanoHTTPD's request runner with a CatalogStore bound to this server.
        token=t.toString();asyncRunner=new CatalogStore(this);
        if(inputsExport){
            zipFileName="QuietTV-inputs.zip";
            mimeType="application/zip";
            maxBytes=8L*1024L*1024L;
        }
    }

    public String url(){
        return "http://"+host+":"+getListeningPort()+"/"+token+"/";
    }

    public boolean isExpired(){
        return stopped||(System.nanoTime()-startNanos)/1_000_000L>=
                timeoutMillis;
    }

    @Override public final void stop(){stopped=true;super.stop();}

    @Override public final Response serve(IHTTPSession req){
        Response out;
        if(isExpired())out=simple(Status.GONE,
                "链接已失效，请在电视上重新打开诊断日志。");
        else{
            // The Host header must equal host:port exactly, and any Origin header must be that
            // same http address. Requests sent under another host name or from another page's
            // origin therefore get 403.
            String authHost=host+":"+getListeningPort(),origin=(String)req.getHeaders().get("origin");
            if(!authHost.equals(req.getHeaders().get("host"))||origin!=null&&
                    !origin.equals("http://"+authHost))
                out=simple(Status.FORBIDDEN,"无法访问此链接");
            else{
                String prefix="/"+token+"/",path=req.getUri();
                if(!path.startsWith(prefix))
                    out=simple(Status.NOT_FOUND,"链接无效");
                else if(req.getMethod() != Method.GET&&req.getMethod() != Method.HEAD)
                    out=simple(Status.METHOD_NOT_ALLOWED,"仅支持下载");
                else{
                    // The route is the rest of the path after the token: "download", empty for the
                    // page, or "style.css"; anything else gets 404.
                    String route=path.substring(prefix.length());
                    try{
                        if("download".equals(route)){
                            // The file is rechecked on every request, so one that was removed or
                            // has grown past maxBytes leads to the 500 reply below.
                            if(!exportFile.isFile()||
                                    exportFile.length()>maxBytes)
                                throw new IOException("Export unavailable");
                            out=newFixedLengthResponse(Status.OK,mimeType,
                                    new FileInputStream(exportFile),
                                    exportFile.length());
                            out.addHeader("Content-Disposition",
                                    "attachment; filename=\""+zipFileName+"\"");
                            // Only GET is logged, since a HEAD reply never carries the file.
                            if(req.getMethod() == Method.GET)
                                DiagnosticLog2.logInfo(
                                        "diagnostic.download",
                                        "requested");
                            applyNoCacheHeaders(out);
                        }else if(route.isEmpty()||
                                "style.css".equals(route)){
                            String asset=route.isEmpty()
                                    ?"index.html":"style.css";
                            byte[]b;try(InputStream in=assets.open(asset);
                                        ByteArrayOutputStream bo=
                                                new ByteArrayOutputStream()){
                                byte[]t=new byte[4096];int n;
                                while((n=in.read(t))!=-1)
                                    bo.write(t,0,n);b=bo.toByteArray();
                            }
                            if(route.isEmpty()){
                                if(!exportFile.isFile()||
                                        exportFile.length()>maxBytes)
                                    throw new IOException("Export unavailable");
                                long size=exportFile.length();
                                // Fills the page template. The size shows as plain bytes under
                                // 1024, otherwise in KB or MB with one decimal: 1536 gives "1.5
                                // KB（1536 字节）" and 2097152 gives "2.0 MB（2097152 字节）".
                                b=new String(b,Charsets.UTF8).replace(
                                        "__FILE_NAME__",zipFileName).replace(
                                        "__FILE_SIZE__",size<1024L
                                                ?size+" 字节":
                                                String.format(Locale.ROOT,
                                                        "%.1f %s（%d 字节）",size/
                                                                (size<1_048_576L
                                                                        ?1024.0
                                                                        :1_048_576.0),
                                                        size<1_048_576L
                                                                ?"KB":"MB",size)
                                ).replace("__GENERATED_AT__",
                                        new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss Z",
                                                Locale.ROOT).format(new Date(
                                                exportFile.lastModified())))
                                        .getBytes(Charsets.UTF8);
                            }
                            out=newFixedLengthResponse(Status.OK,
                                    route.isEmpty()
                                            ?"text/html; charset=utf-8"
                                            :"text/css; charset=utf-8",
                                    new ByteArrayInputStream(b),
                                    b.length);
                            applyNoCacheHeaders(out);
                        }else
                            out=simple(Status.NOT_FOUND,"链接无效");
                    }catch(IOException e){
                        // Read failures, including the unavailable-export cases above, are logged
                        // and turned into a 500 plain-text reply.
                        DiagnosticLog2.logFailure(
                                "diagnostic.download_failed",e);
                        out=simple(Status.INTERNAL_ERROR,
                                "无法读取日志，请在电视上重试。");
                    }
                }
            }
        }
        // Closes the body stream first, which for a download is the open FileInputStream, and then
        // sends an empty body.
        if(req.getMethod() == Method.HEAD){
            if(out.getData()!=null)try{out.getData().close();}
            catch(IOException ignored){}
            out.setData(new ByteArrayInputStream(new byte[0]));
        }
        return out;
    }

    /**
     * Disables gzip so responses go out as built, with the fixed lengths set above.
     */
    @Override public final boolean useGzipWhenAccepted(Response r){return false;}

    public static Response simple(Status s,String text){
        byte[]b=text.getBytes(Charsets.UTF8);
        Response r=newFixedLengthResponse(s,"text/plain; charset=utf-8",
                new ByteArrayInputStream(b),b.length);
        applyNoCacheHeaders(r);return r;
    }

    /** 为响应加上禁止缓存、禁止引用来源与内容安全策略的响应头。 */
    public static void applyNoCacheHeaders(Response r){
        r.addHeader("Cache-Control","no-store");
        r.addHeader("Connection","close");r.addHeader("Referrer-Policy","no-referrer");
        r.addHeader("X-Content-Type-Options","nosniff");
        // Allows styles only from the server itself, which the style.css route serves, and blocks
        // scripts, framing and form submission.
        r.addHeader("Content-Security-Policy","default-src 'none'; style-src 'self'; "
                +"base-uri 'none'; frame-ancestors 'none'; form-action 'none'");
    }
}

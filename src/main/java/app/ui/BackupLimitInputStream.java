/*
 * Wraps a backup import stream. When expectedLength is zero or more it yields exactly that many
 * bytes and throws EOFException if the source ends sooner. It also checks the running total
 * against maxLength after every read.
 */
package app.ui;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BackupLimitInputStream extends FilterInputStream {
    public final long expectedLength;
    public final long maxLength;
    public long bytesRead;

    public BackupLimitInputStream(InputStream in,long expectedLength,long maxLength){
        super(in);this.expectedLength=expectedLength;this.maxLength=maxLength;
    }

    @Override public int read() throws IOException{
        // Goes through the array read so the same limits apply. The mask turns a signed byte such
        // as -1 into 255.
        byte[]one=new byte[1];int count=read(one,0,1);return count<0?-1:one[0]&255;
    }

    @Override public int read(byte[]buffer,int offset,int length) throws IOException{
        if(expectedLength>=0&&bytesRead==expectedLength)return -1;
        int allowed=length;
        // With 10 bytes expected and 8 already read, a 4096-byte request is cut to 2.
        if(expectedLength>=0)allowed=(int)Math.min(allowed,expectedLength-bytesRead);
        int count=super.read(buffer,offset,allowed);
        if(count<0){
            if(expectedLength>=0&&bytesRead!=expectedLength)
                throw new EOFException("备份文件传输未完成");
            return -1;
        }
        bytesRead=DesktopBackupManager.addSizeChecked(bytesRead,count);
        DesktopBackup.require("导入备份超过可用空间",bytesRead<=maxLength);
        return count;
    }
}

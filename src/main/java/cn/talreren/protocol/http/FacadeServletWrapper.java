/*
 * Holds one shared FacadeServlet and forwards each request to it, configuring it lazily on the
 * first call with the box as its service handler and an optional maxfilesize system property.
 */
package cn.talreren.protocol.http;

import cn.talreren.box.BoxFactory;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class FacadeServletWrapper
{
    private static final String KEY_MAXFILESIZE= "maxfilesize";

    private static FacadeServlet facadeServlet= new FacadeServlet();
    private static volatile boolean initOrNot= false;
    private static volatile ReentrantLock lock= new ReentrantLock();

    public static void forwardRequest(ServletRequest req, ServletResponse res) throws ServletException, IOException
    {
        // The volatile flag is read without the lock and checked again under it, so setup runs
        // once even when first calls race.
        if (!initOrNot) {
            initFacadeServlet();
        }
        facadeServlet.service(req, res);
    }

    private static void initFacadeServlet()
    {
        try {
            lock.lock();
            if (initOrNot) {
                return;
            }
            // The value is in bytes; a non-numeric value throws, leaves the flag false, and the
            // next call retries.
            String maxFileSize= System.getProperty(KEY_MAXFILESIZE, "");
            if (!maxFileSize.trim().isEmpty()) {
                long mfs= Long.valueOf(maxFileSize.trim());
                facadeServlet.setMaxFileSize(mfs);
            }
            facadeServlet.setServiceHandler(BoxFactory.getBox());
            initOrNot= true;
        } finally {
            lock.unlock();
        }
    }

}

/*
 * Static holder for the servlet context. Package code sets it, and getServletContext returns null
 * until that happens.
 */
package cn.talreren.box;

import javax.servlet.ServletContext;

public class ServletContextHolder {

    private static ServletContext servletContext = null;

    static void setServletContext(ServletContext servletContext) {
        ServletContextHolder.servletContext = servletContext;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

}

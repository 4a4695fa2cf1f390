/*
 * Receives every HTTP call for a service, names the service by the last segment of the request
 * URI, turns the body into a parameter map and hands a ServiceRequest to the configured
 * ServiceHandler. The body is read as JSON, multipart or form data depending on method and content
 * type, and data that the service's inbound filters put into a ServiceContext is merged over those
 * parameters. The handler's ServiceResponse, or a FAIL response built from any exception, then
 * goes to the service's outbound filters, or is written as JSON when the service has none. An
 * unknown service gets a 404 HTML page and other failures a bare 503 status. Every call ends by
 * removing the locale, popping the log id and writing a timing line to the performance logger.
 */
package cn.talreren.protocol.http;

import cn.talreren.box.BoxFactory;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.NDC;
import cn.talreren.common.util.RequestIdProvider;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.protocol.LocaleHolder;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.HttpInboundServiceFilter;
import cn.talreren.service.HttpOutboundServiceFilter;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.ServiceConstant;
import cn.talreren.service.ServiceContext;
import cn.talreren.service.ServiceHandler;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

public class FacadeServlet extends HttpServlet
{
    private static final long serialVersionUID= -5471848904393647513L;

    private final Logger logger= LoggerFactory.getLogger(getClass());

    /**
     * Receives one timing line per call, written in the finally block of service.
     */
    private final Logger performanceLogger= LoggerFactory.getLogger(LOLoggerNames.PERFORMANCE);

    /**
     * Upper bound in bytes for each uploaded file part; the default 512 * 1024 = 524288 bytes is
     * reported as 512kb when exceeded.
     */
    private long MAX_FILE_SIZE= 512 * 1024;// 默认512KB

    /**
     * Receives every built ServiceRequest; it must be set through setServiceHandler before the
     * first call, as handleRequest uses it without a null check.
     */
    private ServiceHandler serviceHandler;

    private MediaType _jsonMediaType= MediaType.APPLICATION_JSON;

    private MediaType _formMediaType= MediaType.APPLICATION_FORM_URLENCODED;

    /**
     * The #{charset}# placeholder is replaced with the request's charset in sendNotFoundResp
     * before the page is encoded.
     */
    private final static String notFoundHtml= "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html;charset=#{charset}#\"/>\n<title>Error 404</title>\n</head>\n<body>\n<h2>HTTP ERROR: 404</h2>\n</html>";

    /**
     * One resolver instance is shared by all servlet instances and threads.
     */
    private final static HttpLocaleResolver httpLocaleResolver= new HttpLocaleResolverByAcceptHeader();

    /**
     * Takes bytes, not kilobytes.
     */
    public void setMaxFileSize(long maxFileSize)
    {
        this.MAX_FILE_SIZE= maxFileSize;
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    /**
     * 
     * @param serviceName
     *            LOS name
     * @return true for service name exist
     */
    private boolean validServiceId(String serviceName)
    {
        // Only services registered for the HTTP protocol count as existing.
        return LOSMetadataCenter.judgeServiceExistOrNot(serviceName, Protocol.HTTP);
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Taken first so the logged cost also covers locale resolution, id lookup and error
        // handling.
        long startTime= System.nanoTime();
        String serviceId= null;

        try {
            Locale locale= httpLocaleResolver.resolveLocale(req);
            if (locale != null) { // when the resolver finds no locale, keep the one already held
                LocaleHolder.set(locale);
            }
            // Read back so the request carries either the newly resolved locale or the one already
            // held for this thread.
            locale= LocaleHolder.get();
            // push一个新的日志Id, 用于一次完成业务操作的所有日志
            if (NDC.getDepth() == 0) {
                // When the stack already holds an id, that id is reused for this call's log lines.
                NDC.push(RequestIdProvider.get());
            }

            try {// 从request中取Service ID
                serviceId= getServiceId(req);
            } catch (LOException e) {// 取不到或校验错误时发生的异常直接给 404
                sendNoReasonFail(req, resp, e);
                return;
            }

            // The id has passed the existence check in getServiceId, so its metadata is used here
            // without a null test.
            LOSMetadata losMetadata= LOSMetadataCenter.getLOSMetadata(serviceId);
            ServiceContext context= new ServiceContext();
            ServiceRequest serviceRequest= null;
            ServiceResponse serviceResponse= null;
            // Any exception from the inbound filters or the handler becomes a FAIL response
            // instead of reaching the outer catch, so the client still gets a written answer.
            try {
                doHttpInboundFilters(req, losMetadata, context);
                // Handle request by serviceHandler, then set to response.
                ServiceRequestResponsePair pair= handleRequest(req, resp, locale, serviceId, context);
                serviceRequest= pair.getServiceRequest();
                serviceResponse= pair.getServiceResponse();
            } catch (Exception e) {
                serviceResponse= getFailServiceResponse(e);
            } finally {
                // Runs on success and on failure; serviceRequest stays null when the failure came
                // before the handler returned.
                doHttpOutboundFilters(req, resp, losMetadata, serviceRequest, serviceResponse, context);
            }
        } catch (Exception e) {// 发生异常只需要返回503
            sendInternalErrResp(req, resp, e);
            return;
        } finally {
            // Cleanup runs on every path, including the early return after a 404, so the
            // thread-bound locale is removed and the log id popped before the thread serves
            // another request.
            LocaleHolder.remove();
            String rId= NDC.pop();
            long endTime= System.nanoTime();
            long cost= (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
            // On the 404 path serviceId is still null and is logged as such.
            String msg= String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN, ServiceConstant.CALLTYPE_IN, serviceId, cost, rId);
            performanceLogger.info(msg);
        }
    }

    /**
     * Runs each inbound filter in list order against the same context; the first filter that
     * throws stops the rest, and the request is then not handled.
     */
    private void doHttpInboundFilters(HttpServletRequest req, LOSMetadata losMetadata, ServiceContext context) throws LOSException
    {
        List<HttpInboundServiceFilter> httpInboundServiceFilters= losMetadata.getHttpInboundServiceFilters();
        if (httpInboundServiceFilters != null) {
            for (HttpInboundServiceFilter httpInboundServiceFilter : httpInboundServiceFilters) {
                httpInboundServiceFilter.doFilter(req, context);
            }
            return;
        }
    }

    /**
     * Configured outbound filters take over writing the response completely; only when the list is
     * null or empty is the response written as JSON here.
     */
    private void doHttpOutboundFilters(HttpServletRequest req, HttpServletResponse resp, LOSMetadata losMetadata, ServiceRequest serviceRequest, ServiceResponse serviceResponse, ServiceContext context)
    {
        List<HttpOutboundServiceFilter> httpOutboundServiceFilters= losMetadata.getHttpOutboundServiceFilters();
        if (httpOutboundServiceFilters != null && httpOutboundServiceFilters.size() > 0) {
            for (HttpOutboundServiceFilter httpOutboundServiceFilter : httpOutboundServiceFilters) {
                httpOutboundServiceFilter.doFilter(req, resp, serviceRequest, serviceResponse, context);
            }
        } else {
            try {
                // Convert model to string value by json
                _handleServiceResponseInJson(serviceResponse, req, resp);
            } catch (LOException e) {
                // A failed JSON write is only logged, so service finishes without taking the 503
                // path.
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 以404方式返回错误
     * 
     * @param req
     * @param resp
     * @param exception
     */
    private void sendNoReasonFail(HttpServletRequest req, HttpServletResponse resp, Exception exception)
    {
        // The exception is optional; with null only the page is sent.
        sendNotFoundResp(req, resp, exception);
        if (exception != null) {
            logger.error(exception.getMessage(), exception);
        }
    }

    private void sendNotFoundResp(HttpServletRequest req, HttpServletResponse resp, Exception exception)
    {
        try {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // Encoding follows the request's charset, defaulting to UTF-8, and the same name goes
            // into the page's meta tag.
            String charset= JettyRelatedUtil.getCharset(req, "UTF-8");
            String result= notFoundHtml.replace("#{charset}#", charset);
            byte[] content= result.getBytes(charset);
            outputHttpResponse(content, resp, "text/html");
        } catch (Exception e) {
            // If building or writing the page fails, the client gets a 503 and the original lookup
            // exception is logged, not the write error.
            sendInternalErrResp(req, resp, exception);
        }
    }

    /**
     * Sets only the status; no body is written.
     */
    private void sendInternalErrResp(HttpServletRequest req, HttpServletResponse resp, Exception exception)
    {
        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        logger.error("Handle request exception.", exception);
    }

    private ServiceResponse getFailServiceResponse(Exception exception)
    {
        ServiceResponse serviceResponse= new ServiceResponse();
        serviceResponse.setFailCause(exception);
        serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
        // A missing exception or message falls back to the enum name, so the message is never
        // null.
        if (exception != null && exception.getMessage() != null) {
            serviceResponse.setResponseMsg(exception.getMessage());
        } else {
            serviceResponse.setResponseMsg(ResponseCode.FAIL.name());
        }
        return serviceResponse;
    }

    /**
     * Builds the request from the body, merges the context data and calls the handler; an
     * LOException from parsing propagates to service, which turns it into a FAIL response.
     */
    private ServiceRequestResponsePair handleRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Locale locale, String serviceId, ServiceContext context) throws LOException
    {
        // 根据HttpServletRequest创建ServiceRequest
        ServiceRequest sreq= null;
        // Order matters: a POST with a JSON type is read as JSON before the multipart and form
        // checks, a form type is accepted for POST and GET, and anything else, e.g. a PUT with a
        // JSON type, gets an empty parameter map.
        if (isJsonRequest(httpRequest)) {
            sreq= newRequestByJson(httpRequest, httpResponse, locale, serviceId);
        } else if (ServletFileUpload.isMultipartContent(httpRequest)) {
            sreq= newRequestByMultipart(httpRequest, httpResponse, locale, serviceId);
        } else if (isFormRequest(httpRequest)) {
            sreq= newRequestByForm(httpRequest, httpResponse, locale, serviceId);
        } else {
            sreq= newRequestForOther(httpRequest, httpResponse, locale, serviceId);
        }
        // 将context中的数据设置进Request
        Map<String, Object> parameters= (Map<String, Object>) sreq.getParameters();
        // putAll overwrites, so a context entry replaces a request parameter of the same name,
        // e.g. a body field userId is replaced by a userId set by an inbound filter.
        parameters.putAll(context.getAllData());
        // 交给ServiceHandler进行处理
        return new ServiceRequestResponsePair(sreq, serviceHandler.handleRequest(sreq));
    }

    /**
     * Carries both objects back to service so the outbound filters can see the request that
     * produced the response.
     */
    private class ServiceRequestResponsePair
    {
        ServiceRequest serviceRequest;

        ServiceResponse serviceResponse;

        public ServiceRequestResponsePair(ServiceRequest serviceRequest, ServiceResponse serviceResponse)
        {
            this.serviceRequest= serviceRequest;
            this.serviceResponse= serviceResponse;
        }

        public ServiceRequest getServiceRequest()
        {
            return serviceRequest;
        }

        public ServiceResponse getServiceResponse()
        {
            return serviceResponse;
        }
    }

    /**
     * Convert model to string value by json
     * 
     * @param sresp
     *            Service Response
     * @param httpRequest
     * @param httpResponse
     *            HttpServletResponse set by service into outputStream on web server.
     * @throws LOException
     */
    private void _handleServiceResponseInJson(ServiceResponse sresp, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws LOException
    {
        // The charset comes from the request (UTF-8 when unknown) and is set on the response
        // before outputHttpResponse reads it back for the Content-Type header, keeping header and
        // byte encoding aligned.
        String charset= JettyRelatedUtil.getCharset(httpRequest, "UTF-8");
        httpResponse.setCharacterEncoding(charset); // Set character encoding of reponse
        byte[] jsonDatas= null;
        // A null response writes an empty body with Content-Length 0.
        if (sresp != null) {
            processResponse(sresp);
            try {
                jsonDatas= getResponseJsonBytes(sresp, charset);
            } catch (IOException e) {
                throw new LOException("The service response be jsoned failure.", e);
            }
        }
        try {
            outputHttpResponse(jsonDatas, httpResponse, MediaType.APPLICATION_JSON_VALUE);
        } catch (IOException e) {
            throw new LOException("Ouput service response failure.", e);
        }
    }

    /**
     * Gives the response a non-null model so the serialized response carries an empty map instead
     * of a null model.
     */
    private void processResponse(ServiceResponse resp)
    {
        Object model= resp.getModel();
        if (model == null) { // 如果应答实体为null, 创建一个空实体
            model= new ConcurrentHashMap<>(2);
            resp.setModel(model);
        }
    }

    private byte[] getResponseJsonBytes(ServiceResponse servicesResponse, String charset) throws IOException
    {
        // Serializes the whole ServiceResponse object, not only its model.
        String respString= LOJsonUtil.objectToJsonString(servicesResponse);
        logger.debug("ResponseJSON=" + respString);
        return respString.getBytes(charset);
    }

    /**
     * Shared by the JSON and 404 paths; the caller picks the media type, while the charset in
     * Content-Type is whatever encoding the response currently holds.
     */
    private void outputHttpResponse(byte[] jsonDatas, HttpServletResponse response, String mediaType) throws IOException
    {
        response.setContentType(mediaType + ";charset=" + response.getCharacterEncoding());
        // Length is the encoded byte count, not the character count, so multi-byte characters are
        // counted correctly.
        response.setContentLength(jsonDatas == null ? 0 : jsonDatas.length);
        if (jsonDatas != null) {
            OutputStream out= response.getOutputStream();
            out.write(jsonDatas);
            out.flush();
        } else {
            logger.warn("Response model is null.");
        }
    }

    public void setServiceHandler(ServiceHandler serviceHandler)
    {
        this.serviceHandler= serviceHandler;
    }

    /**
     * Only POST qualifies; includes compares type and subtype, so a JSON type carrying a charset
     * parameter still matches.
     */
    private boolean isJsonRequest(HttpServletRequest httpRequest)
    {
        if (httpRequest.getMethod().equals("POST") &&// 方法为POST and Media Type is Json
            _jsonMediaType.includes(JettyRelatedUtil.getMediaType(httpRequest))) {
            return true;
        }
        return false;
    }

    /**
     * Accepts POST and GET with a form media type; multipart is checked before this in
     * handleRequest.
     */
    private boolean isFormRequest(HttpServletRequest httpRequest)
    {
        if (((httpRequest.getMethod().equals("POST")) || (httpRequest.getMethod().equals("GET"))) && _formMediaType.includes(JettyRelatedUtil.getMediaType(httpRequest))) {
            return true;
        }
        return false;
    }

    private String getServiceId(HttpServletRequest request) throws LOException
    {
        // The service id is the text after the last slash, with backslashes treated as slashes,
        // e.g. /api/los/getUser and /api\los\getUser both yield getUser; getRequestURI excludes
        // the query string.
        String uri= request.getRequestURI();
        uri= uri.replace('\\', '/');
        String losName= uri.substring(uri.lastIndexOf('/') + 1);
        // Checked by JettyRelatedUtil.check before the registry lookup; an LOException from either
        // step becomes a 404 in service.
        JettyRelatedUtil.check(losName);
        if (!validServiceId(losName)) {
            String format= "LOS 'name' #%s# is not existed.";
            String msg= String.format(format, losName);
            throw new LOException(msg);
        }
        return losName;
    }

    /**
     * 返回StringWriter, 可能为null<br>
     * StringWriter中的内容可能为一个字符串, 可能为一个Map, 或JSONObject, 或JSONArray
     * 
     * @param request
     * @return
     */
    private StringWriter readRequestBody(HttpServletRequest request) throws LOException
    {
        try {

            BufferedReader in= request.getReader();
            // Stays null when the body has no characters, which newRequestByJson treats like a
            // blank body.
            StringWriter out= null;
            char[] buffer= new char[512];
            int bytesRead= -1;
            // Reads 512 characters at a time until end of stream; bytesRead counts characters, not
            // bytes.
            while ((bytesRead= in.read(buffer)) != -1) {
                if (null == out) {
                    out= new StringWriter(512);
                }
                out.write(buffer, 0, bytesRead);
            }
            return out;
        } catch (IOException e) {
            throw new LOException("Read request body error:" + e.getMessage(), e);
        }
    }

    private ServiceRequest newRequestByJson(HttpServletRequest request, HttpServletResponse response, Locale locale, String serviceId) throws LOException
    {
        // JSON目前只取它是一个对象类型(Map)的情况
        Map<String, Object> params= null;
        StringWriter requestBody= readRequestBody(request);
        String requestParamsString= requestBody == null ? null : requestBody.toString();
        logger.debug("RequestParamaters(JSON)=" + requestParamsString);
        // Blank or whitespace-only bodies yield an empty map rather than a parse error.
        if (requestParamsString != null && !requestParamsString.trim().isEmpty()) {
            try {
                params= JettyRelatedUtil.toMap(requestParamsString);
            } catch (Exception ex) {
                throw new LOException("RequestParamaters(JSON)[" + requestParamsString + "] format error:" + ex.getMessage(), ex);
            }
        } else {
            params= new ConcurrentHashMap<>(16);
        }
        return newRequest(serviceId, locale, params);
    }

    private ServiceRequest newRequestByForm(HttpServletRequest request, HttpServletResponse response, Locale locale, String servicesId) throws LOException
    {
        // Values come from the container's parameter map, so a GET contributes its query string
        // and a form POST its decoded body fields.
        Map<String, Object> params= formToMap(request);
        logger.debug("RequestParamaters(Form)=" + params);
        return newRequest(servicesId, locale, params);
    }

    private ServiceRequest newRequestForOther(HttpServletRequest request, HttpServletResponse response, Locale locale, String servicesId) throws LOException
    {
        // The body is not read; the service sees only the context data merged later.
        Map<String, Object> params= new ConcurrentHashMap<>();
        return newRequest(servicesId, locale, params);
    }

    private ServiceRequest newRequestByMultipart(HttpServletRequest req, HttpServletResponse resp, Locale locale, String serviceId) throws LOException
    {
        // Parses every part up front, then fills one map: text fields map name to string, and file
        // parts map name to a nested map with fieldname, filename, filecontenttype, filesize and
        // the written File.
        DiskFileItemFactory factory= new DiskFileItemFactory();
        // 未声明字符集的文本字段按请求的字符集解码
        factory.setDefaultCharset(JettyRelatedUtil.getCharset(req, "UTF-8"));
        ServletFileUpload upload= new ServletFileUpload(factory);
        List<FileItem> items= null;
        try {
            items= upload.parseRequest(req);
        } catch (FileUploadException e) {
            throw new LOException(e.getMessage(), e);
        }

        ConcurrentHashMap<String, Object> multipartsFields= new ConcurrentHashMap<>();
        // Parts sharing a field name overwrite one another, so only the last part with a given
        // name is kept.
        for (FileItem item : items) {
            if (item.isFormField()) {// 普通文本
                String fieldName= item.getFieldName();
                String fieldValue= item.getString();
                multipartsFields.put(fieldName, fieldValue);
            } else { // 文件内容
                // One oversized file aborts the whole request, e.g. with the default limit a
                // 600000-byte file fails with Max upload file size: 512kb.
                if (item.getSize() > MAX_FILE_SIZE) {
                    throw new LOException(String.format("Max upload file size: %dkb", MAX_FILE_SIZE / 1024));
                }
                ConcurrentHashMap<String, Object> fileField=new ConcurrentHashMap<>();
                String fieldName= item.getFieldName();
                fileField.put("fieldname", fieldName);
                String fileName= item.getName();
                fileField.put("filename", fileName);
                String fileContentType= item.getContentType();
                fileField.put("filecontenttype", fileContentType);
                long filesize= item.getSize();
                fileField.put("filesize", filesize);
                // Uploads go to the box's temp directory as <32 hex chars>_report.pdf, so equal
                // file names from different requests get different paths.
                String basePath= BoxFactory.getBox().getBoxDirectory().getTempDirectory().toString();
                // 只取文件名部分, 防止路径穿越到临时目录之外
                String filePath= String.format("%s/%s_%s", basePath, compactUUID(), new File(fileName).getName());
                File file= new File(filePath);
                try {
                    item.write(file);
                } catch (Exception e) {
                    throw new LOException(e.getMessage(), e);
                }
                fileField.put("file", file);

                multipartsFields.put(fieldName, fileField);
            }
        }

        // A multipart request with no parts is rejected rather than passed on with an empty map.
        if (multipartsFields.isEmpty()) {
            throw new LOException("Invalid multipart request, cause: no file field or form field.");
        }

        return newRequest(serviceId, locale, multipartsFields);
    }

    private Map<String, Object> formToMap(HttpServletRequest request) throws LOException
    {
        Map<String, String[]> parameters= request.getParameterMap();
        return JettyRelatedUtil.toMap(parameters);
    }

    /**
     * Common builder for all four body types; marks the call as not coming through JMX.
     */
    private ServiceRequest newRequest(String servicesId, Locale locale, Map<String, Object> params)
    {
        ServiceRequest sr= new ServiceRequest();
        sr.setServiceName(servicesId);
        sr.setLocale(locale);
        // A null map is replaced so handleRequest can merge context data without a null check.
        if (params == null) {
            params= new ConcurrentHashMap<>();
        }
        sr.setParameters(params);
        sr.setInvokeByJMX(false);
        return sr;
    }

    private static String compactUUID()
    {
        // Strips the four hyphens from a random UUID, e.g. 123e4567-e89b-12d3-a456-426614174000
        // becomes 123e4567e89b12d3a456426614174000, because the substrings skip indices 8, 13, 18
        // and 23.
        String s= UUID.randomUUID().toString();
        String part1= s.substring(0, 8);
        String part2= s.substring(9, 13);
        String part3= s.substring(14, 18);
        String part4= s.substring(19, 23);
        String part5= s.substring(24);
        StringBuilder builder= new StringBuilder();
        builder.append(part1).append(part2).append(part3).append(part4).append(part5);
        return builder.toString();
    }
}

package cn.talreren.box;

import cn.talreren.common.DirectoryImpl;
import cn.talreren.exception.LOException;

import java.io.File;

/**
 * Box运行缓存目录。
 */
public final class BoxDirectory extends DirectoryImpl {

    static {
        // 目录名以box开头
        DIR_CONFIG = "boxcfg";
        DIR_LIB = "boxlibs";
        DIR_TEMP = "boxtemp";
    }

    public BoxDirectory(String rootPath, boolean deleteOnExists) throws LOException {
        super(rootPath, deleteOnExists);
    }

    public BoxDirectory(File rootDirectory, boolean deleteOnExists) throws LOException {
        super(rootDirectory, deleteOnExists);
    }

    @Override
    public String toString() {
        return new StringBuilder("BoxDirectory [toString()=").append(super.toString()).append("]").toString();
    }
}

/*
 * Builds the box's working directory tree on DirectoryImpl, naming its config, library and temp
 * folders boxcfg, boxlibs and boxtemp.
 */
package cn.talreren.box;

import cn.talreren.common.DirectoryImpl;
import cn.talreren.exception.LOException;

import java.io.File;

/**
 * Box运行缓存目录。
 */
public final class BoxDirectory extends DirectoryImpl {

    public BoxDirectory(String rootPath, boolean deleteOnExists) throws LOException {
        // Wrapping the argument sets the static names before DirectoryImpl's constructor runs,
        // since nothing can precede a super call in Java.
        super(useBoxDirNames(rootPath), deleteOnExists);
    }

    public BoxDirectory(File rootDirectory, boolean deleteOnExists) throws LOException {
        super(useBoxDirNames(rootDirectory), deleteOnExists);
    }

    @Override
    public String toString() {
        return "BoxDirectory [toString()=" + super.toString() + "]";
    }

    /**
     * 目录名以box开头。DirectoryImpl 的目录名是 BoxDirectory 与 GearDirectory 共用的静态字段，每次构造前设置
     */
    private static <T> T useBoxDirNames(T root) {
        DIR_CONFIG = "boxcfg";
        DIR_LIB = "boxlibs";
        DIR_TEMP = "boxtemp";
        return root;
    }

}

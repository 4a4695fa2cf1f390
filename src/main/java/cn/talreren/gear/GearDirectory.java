package cn.talreren.gear;

import cn.talreren.common.DirectoryImpl;
import cn.talreren.exception.LOException;

import java.io.File;

/**
 * GEAR容器使用的目录
 */
public final class GearDirectory extends DirectoryImpl {

	/////////////////////////////////////////////////////////////////////
	/////////////////// Constructor /////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * 构造函数
	 * @param rootPath 根目录路径
	 * @param deleteOnExists 当目录存在时，是否删除已存在目录
	 * @throws LOException 创建根目录下的目录发生异常时
	 */
	public GearDirectory(String rootPath, boolean deleteOnExists) throws LOException {
		// useGearDirNames runs while the super arguments are evaluated, so the shared static names
		// are already the GEAR ones when the DirectoryImpl constructor runs. It returns rootPath
		// unchanged.
		super(useGearDirNames(rootPath), deleteOnExists);
	}

	/**
	 * 构造函数
	 * @param rootDirectory 根目录
	 * @param deleteOnExists true：删除已存在目录、false：使用已存在目录
	 * @throws LOException 创建根目录下的目录发生异常时
	 */
	public GearDirectory(File rootDirectory, boolean deleteOnExists) throws LOException {
		// Same ordering as the String constructor; rootDirectory is passed through untouched.
		super(useGearDirNames(rootDirectory), deleteOnExists);
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// Override For Object ///////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		return "GearDirectory [toString()=" + super.toString() + "]";
	}

	/**
	 * 设置各个成员的目录名。DirectoryImpl 的目录名是 BoxDirectory 与 GearDirectory 共用的静态字段，每次构造前设置
	 */
	private static <T> T useGearDirNames(T root) {
		// These static fields are shared, so each write replaces whatever names the last
		// construction used. The three values must stay in step with one another.
		DIR_CONFIG = "gear_config";
		DIR_LIB = "gear_lib";
		DIR_TEMP = "gear_temp";
		return root;
	}

}

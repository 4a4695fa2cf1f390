package cn.talreren.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.talreren.exception.NotSupportException;
import cn.talreren.exception.PanelFileNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultPanelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void urlWithoutProtocolGetsDefaultProtocolAndPrefix() throws Exception {
		// URLs without a protocol get classpath and the prefix cn/talreren/panel; only .properties
		// and .xml names are served
		Files.write(new File(tmp.getRoot(), "panel.properties").toPath(),
				"default.protocol=classpath\ndefault.url.prefix=cn/talreren/panel\nada.suffix=.properties,.xml\n".getBytes(StandardCharsets.UTF_8));
		Properties props = new Properties();
		props.setProperty(PanelAttrs.PANEL_CONFIG_URL, tmp.getRoot().getPath());
		DefaultPanel panel = new DefaultPanel(new PanelAttrs(props));
		panel.start();
		try {
			assertEquals("v=面板\n", panel.get(new PanelURL("box/test.properties")));
			assertEquals("v=面板\n", panel.get(new PanelURL("classpath://cn/talreren/panel/box/test.properties")));
			try {
				// .json is not among the ada.suffix values
				panel.get(new PanelURL("box/test.json"));
				fail();
			} catch (NotSupportException expected) {
			}
			try {
				// .xml is allowed, but no such file exists
				panel.get(new PanelURL("box/missing.xml"));
				fail();
			} catch (PanelFileNotFoundException expected) {
			}
		} finally {
			// stop before destroy, inside finally so a failed assert still ends the panel
			panel.stop();
			panel.destroy();
		}
	}
}

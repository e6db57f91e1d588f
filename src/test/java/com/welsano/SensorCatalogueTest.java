/*
 * Loads SMBLSensors.xml through WELSANO.loadSensorinfoFromXml into the static SMBLSensorInfos. The
 * first test checks, for each language folder, the three internal sensors and the scan links. The
 * second checks what a failed load returns, depending on whether a set is already loaded.
 */
package com.welsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welsano.data.ScScanInfo;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.ScSensorInformations;
import com.welsano.data.ScanDetectValue;
import com.welsano.enums.SENSOR_ID_CODE;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WELSANO.loadSensorinfoFromXml on the SMBLSensors.xml of each language folder. */
@RunWith(RobolectricTestRunner.class)
public class SensorCatalogueTest {

	@Test
	public void everyLanguageCatalogueHoldsTheInternalSensors() {
		String[] languages = {"english", "korea", "turkish", "japanese", "chinese", "spanish", "vietnam"};
		// The number of folders must match the list, so an unlisted language folder fails the
		// test.
		assertEquals(languages.length, new File("src/main/assets").listFiles(File::isDirectory).length);
		for (String language : languages) {
			// Clearing the static set means each language is loaded fresh.
			WELSANO.SMBLSensorInfos = null;
			assertTrue(language, WELSANO.loadSensorinfoFromXml("src/main/assets/" + language + "/SMBLSensors.xml"));
			ScSensorInformations infos = WELSANO.SMBLSensorInfos;
			for (SENSOR_ID_CODE id : new SENSOR_ID_CODE[] {SENSOR_ID_CODE.SC_TRIAXIALACCELERATION_INNER,
					SENSOR_ID_CODE.SC_LIGHT_INNER, SENSOR_ID_CODE.SC_GYROSCOPE_INNER}) {
				ScSensorInfo info = infos.findSensorInfoBySensorID(id);
				assertNotNull(language + " " + id, info);
				// Each unit needs its own zero offset.
				assertEquals(info.BasicInfo.UnitList.size(), info.CalibrationInfo.ZeroOffset.length);
			}
			// Every detect value of the scan is linked to a sensor of the catalogue.
			for (ScScanInfo scan : infos.ScanList) {
				for (ScanDetectValue detect : scan.DetectList) {
					assertNotNull(language + " " + detect.sensorID, detect.sensorInfo);
				}
			}
		}
	}

	@Test
	public void missingOrBrokenFileKeepsTheLoadedSet() throws Exception {
		WELSANO.SMBLSensorInfos = null;
		// With nothing loaded, a missing file returns false.
		assertFalse(WELSANO.loadSensorinfoFromXml("no/such/SMBLSensors.xml"));

		assertTrue(WELSANO.loadSensorinfoFromXml("src/main/assets/english/SMBLSensors.xml"));
		ScSensorInformations loaded = WELSANO.SMBLSensorInfos;
		// Once a set is loaded, a missing file returns true and keeps it.
		assertTrue(WELSANO.loadSensorinfoFromXml("no/such/SMBLSensors.xml"));
		File broken = File.createTempFile("SMBLSensors", ".xml");
		broken.deleteOnExit();
		// Unterminated XML cannot be parsed.
		Files.writeString(broken.toPath(), "<scSensorInformations");
		assertTrue(WELSANO.loadSensorinfoFromXml(broken.getPath()));
		// The very same object must remain after both failed loads.
		assertSame(loaded, WELSANO.SMBLSensorInfos);
	}
}

package jp.gr.java_conf.siranet.sky;

/**
 * A constellation's label point, read from one row of ConstellationName.txt: the key goes in
 * name, the label for the current language in localName and the IAU name in alternateName.
 * Right ascension and declination are in radians; it is placed, rotated and projected like any
 * other sky object. Like the poles it has no magnitude (-999).
 */
public class Constellation extends SkyObject2 {

    Constellation(String key, double ra, double dec, String localName, String iauName) {
        super(key, ra, dec, -999, 0, localName, iauName, 0);
    }

}

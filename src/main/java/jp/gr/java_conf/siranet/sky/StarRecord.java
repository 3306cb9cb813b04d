/*
 * OrbitalElements record that also carries a name, which is set after the superclass takes the
 * eleven element values.
 */
package jp.gr.java_conf.siranet.sky;

public class StarRecord extends OrbitalElements {

    StarRecord() {
    }

    StarRecord(String name, double m, double a, double e, double i, double o, double n,
               double p, double d, double s, String h, String b) {
        super(m, a, e, i, o, n, p, d, s, h, b);
        this.name = name;
    }

}

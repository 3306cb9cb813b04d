/*
 * Groups three Slot instances, each created with the triple.
 */
package jp.gr.java_conf.siranet.sky;

class VectorTriple {
	Slot first;
	Slot second;
	Slot third;
	
	VectorTriple() {
		first = new Slot();
		second = new Slot();
		third = new Slot();
	}
}

/**
 * Declares the SSH runner module, lists the modules it reads, and registers SshdComponent as a
 * Component service provider.
 */
module org.evdevia.svc.runner.sshd {
	requires org.evdevia.svc.api;
	requires org.evdevia.parsercombinators;

	requires jdk.net;
	requires org.slf4j;
	requires org.apache.sshd.osgi;
	requires net.i2p.crypto.eddsa;
	requires org.jline;
	requires org.apache.commons.cli;

	provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.sshd.SshdComponent;
}

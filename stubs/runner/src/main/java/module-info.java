// Stand-in for the service runner (the host program), which is not available: it registers its
// services, loads the Component and CommandSet providers on the module path and starts them.
module org.evdevia.svc.runner {
	requires org.evdevia.svc.api;

	exports org.evdevia.svc.runner.host;

	uses org.evdevia.svc.api.Component;
	uses org.evdevia.svc.api.cmd.CommandSet;
}

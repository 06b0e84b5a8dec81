// Stand-in for the service runner's API, which is not available: only what this component calls.
module org.evdevia.svc.api {
	exports org.evdevia.svc.api;
	exports org.evdevia.svc.api.cmd;
}

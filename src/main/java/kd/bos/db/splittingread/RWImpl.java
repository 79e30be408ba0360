/*
 * Default RW: builds contexts from the mode that RWManager resolves, and uses custom as the scene
 * when none is given.
 */
package kd.bos.db.splittingread;

public class RWImpl implements RW {

	@Override
	public RWContext create(String key) {

		return create(RWScenes.custom, key);
	}

	@Override
	public boolean hasExist() {
		return ThreadReadWriteContext.get() != null;
	}
	
	@Override
	public RWContext createWriteFirst() {
		RWLogger.info("create force write first context");
		return newContext("master_first");
	}
	
	@Override
	public RWContext create(RWScenes scenes, String key) {
		RWLogger.info("create rw context: scenes={} key={}", scenes, key);
		
		try {

			RWManager rwManager = RWManager.getInstance();

			String mode = rwManager.getMode(scenes, key);
			
			// A null mode, or any exception while resolving it (which is only logged), ends in a
			// master_first context, so create does not fail for lack of config.
			if(mode != null){
				return newContext(mode); 
			}
				

		} catch (Exception e) {
			RWLogger.getLogger().error("cause an exception when get readwrite config, " + e.getMessage());
			RWLogger.getLogger().error(e);
		}

		return newContext("master_first");
	}

	private RWContext newContext(String configMode) {
		return new RWContextImpl(configMode);
	}

}

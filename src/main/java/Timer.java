/**
 * Stopwatch with a timeout: start records the current time, isExpired compares elapsed time with
 * the limit, and stop records the end time for getTotalTime and isStopped.
 */
class Timer {
    private long startTime = 0;
    private long stopTime = 0;
    private long timeout = 0;
   
    public Timer (long timeout) {
    	this.timeout = timeout;
    }

    /**
     * Returns itself so a timer can be created and started in one expression; it also clears any
     * earlier stop time.
     */
    public Timer start () {
        this.startTime = System.currentTimeMillis();
        this.stopTime = 0;
		return this;
    }

    public void stop () {
        this.stopTime = System.currentTimeMillis();
    }
    
    /**
     * True if the timeout limit has been exceeded since the timer was started.
     * False if the timeout limit has not been exceeded.
     */
    public boolean isExpired() {
    	// Strictly greater, so a timer started at 1000 ms with a 500 ms timeout first reports
    	// expired at 1501 ms.
    	if (System.currentTimeMillis() > (this.startTime + this.timeout)) {
    			return true;
	    }else{
    			return false;
    	}
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getStopTime(){
    	return this.stopTime;
    }

    public long getTotalTime() {
        // Meaningful only after stop; before stop it returns a negative number.
        return (this.stopTime - this.startTime);
    }

    public long getTimeout() {
        return this.timeout;
    }
    
    public void setTimeout(long timeout) {
    	this.timeout = timeout;
    }

    public boolean isStopped(){
    	// A stop time of 0 marks a timer that has not been stopped since start reset it.
    	if (this.stopTime != 0){
    		return true;
    	}else{
    		return false;
    	}
    }
}

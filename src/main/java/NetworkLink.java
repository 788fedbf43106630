public interface NetworkLink  {     
        public int getType();
        public void disconnect2();
        public int sendRequest( String key, long value, String extra );
        }

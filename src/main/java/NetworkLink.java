/**
 * Common operations of a network link: type code, disconnect and keyed requests.
 */
public interface NetworkLink  {     
        public int getType();
        public void disconnect();
        public int sendRequest( String key, long value, String extra );
        }

// webappsdk

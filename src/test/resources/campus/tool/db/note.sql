update ORDERS set NOTE = :note where ID = :id

update ORDERS set CUSTOMER = :name where ID = :id

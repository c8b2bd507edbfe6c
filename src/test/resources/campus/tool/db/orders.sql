-- the orders of one customer; a :name in a comment isn't bound
select * from ORDERS /* nor :this,
   on two lines */
where CUSTOMER = :customer and CUSTOMER <> ':customer' and PAID = :paid
order by #ORDER#
